/*
 * Exposes image tools to Flutter over a method channel: reading an image's displayed size and
 * frame count, cropping a region out of a very tall image into a PNG, and rendering an edited
 * photo. Every call runs on one background thread and replies on the main thread. Photo rendering
 * decodes the still image at a reduced size, applies EXIF orientation on older platforms, then the
 * requested quarter turns. It then crops and scales onto an output bitmap, draws annotation
 * strokes (including blur brushes fed by a pre-blurred copy of the crop) and an optional
 * watermark, and encodes the result under a byte limit. Animated PNG and WebP are detected by
 * walking their chunk headers.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.ExifInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class ImageToolsPlugin : MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * One worker thread, so requests run strictly one after another in arrival order and never
     * decode two large bitmaps at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * MethodChannel.Result must be answered on the platform thread, so every reply is posted
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The name must match the channel the Dart side opens, or calls never arrive here.
        channel = MethodChannel(binding.binaryMessenger, "bubble/image_tools")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Tasks already queued still run, but no new work is accepted after detaching.
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Anything other than a map is rejected at once on the calling thread, before any work is
        // queued.
        @Suppress("UNCHECKED_CAST")
        val arguments = call.arguments as? Map<String, Any?> ?: run {
            result.error("PHOTO_ARGUMENTS", "圖片參數無效", null)
            return
        }
        executor.execute {
            runCatching {
                val payload = when (call.method) {
                    // getValue throws when "path" is absent; that exception, like any thrown by
                    // the helpers, ends in the PHOTO_FAILED reply below.
                    Methods.GetImageInfo -> getImageInfo(arguments.getValue("path") as String)
                    Methods.ProcessLongImageRegion -> getLongImageRegion(arguments)
                    Methods.ProcessPhoto -> processImage(arguments)
                    else -> {
                        // Leaves the executor task early so no success reply follows the
                        // notImplemented one.
                        mainHandler.post { result.notImplemented() }
                        return@execute
                    }
                }
                mainHandler.post { result.success(payload) }
            }.onFailure { error ->
                mainHandler.post {
                    // Messages of failed require checks and thrown exceptions become the error
                    // text; only a null message falls back to the generic one.
                    result.error("PHOTO_FAILED", error.message ?: "處理圖片失敗，請重試", null)
                }
            }
        }
    }

    private fun getImageInfo(path: String): Map<String, Int> {
        val bounds = readImageBounds(path)
        // An unreadable or missing EXIF block counts as orientation 1, meaning no transform.
        val orientation = try {
            ExifReader(path).readOrientation()
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // EXIF orientations 5..8 swap width and height
        val quarterTurn = orientation in ExifInterface.ORIENTATION_TRANSPOSE..ExifInterface.ORIENTATION_ROTATE_270
        // The reported size is as displayed: for orientation 6 a 4000x3000 stored image reports
        // width 3000 and height 4000.
        return mapOf(
            "width" to if (quarterTurn) bounds.outHeight else bounds.outWidth,
            "height" to if (quarterTurn) bounds.outWidth else bounds.outHeight,
            "orientation" to orientation,
            "frames" to getFrameCount(path, bounds.outMimeType),
        )
    }

    /**
     * Input "width" and "height" are the output size, and the crop is stated in fractions of the
     * turned image. The image is decoded just large enough that the crop still covers the output,
     * and a temporary bitmap is freed on every path.
     */
    private fun processImage(arguments: Map<String, Any?>): Map<String, Any?> {
        val source = arguments.getValue("path") as String
        val outputWidth = arguments.double("width").toInt()
        val outputHeight = arguments.double("height").toInt()
        // An output of 5000x4000 passes (20,000,000 pixels fails, 16,000,000 limit), while
        // 16400x100 fails on the 16380 edge limit.
        require(outputWidth > 0 && outputHeight > 0 && max(outputWidth, outputHeight) <= 16380 && outputWidth.toLong() * outputHeight <= 16_000_000L) { Messages.reject("圖片超出處理範圍") }
        // Watermark layout runs in this reference space; when it is omitted the scale applied
        // later is 1.
        val referenceWidth = arguments.double("referenceWidth", outputWidth.toDouble()).toInt()
        val referenceHeight = arguments.double("referenceHeight", outputHeight.toDouble()).toInt()
        require(
            referenceWidth in 1..16380 &&
                referenceHeight in 1..16380,
        ) { Messages.reject("浮水印尺寸無效") }
        @Suppress("UNCHECKED_CAST")
        val recipe = arguments["recipe"] as? Map<String, Any?> ?: emptyMap()

        @Suppress("UNCHECKED_CAST")
        val crop = (recipe["crop"] as? List<Any?>)?.map { (it as Number).toFloat() } ?: listOf(0f, 0f, 1f, 1f)
        require(crop.size == 4 && crop[2] > 0f && crop[3] > 0f) { Messages.reject("裁剪範圍無效") }
        val bounds = readImageBounds(source)
        // Only stills are processed; a GIF, or a PNG or WebP with animation chunks, fails here.
        require(getFrameCount(source, bounds.outMimeType) == 1) { Messages.reject("請選擇靜態圖片") }
        // Full-image size in output pixels: a 1000x800 output with crop width 0.5 and height 0.5
        // gives max(2000, 1600) = 2000.
        val requestedScale = maxOf(
            outputWidth / crop[2],
            outputHeight / crop[3],
        )
        // From Android P, ImageDecoder scales during decode through the header callback, so only
        // the target-size bitmap is ever allocated.
        val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(File(source))) { decoder, info, _ ->
                val (width, height) = computeTargetSize(
                    requestedScale,
                    info.size.width,
                    info.size.height,
                )
                // A software bitmap is required because the result is later drawn by software
                // canvases, read by getPixels in blurRegion and used as a shader.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                decoder.setTargetSize(width, height)
            }
        } else {
            // The fallback path has to scale, tile and orient the image by hand.
            val (targetWidth, targetHeight) = computeTargetSize(
                requestedScale,
                bounds.outWidth,
                bounds.outHeight,
            )
            var sampleSize = 1
            // Doubles the sample size while the halved image still covers the target. For
            // 8000x6000 toward 2000x1500: 1 becomes 2, then 4 (8000/4 = 2000 still fits), then
            // stops because 8000/8 is too small.
            while (bounds.outWidth / (sampleSize * 2) >= targetWidth &&
                bounds.outHeight / (sampleSize * 2) >= targetHeight
            ) {
                sampleSize *= 2
            }
            val regionDecoder = BitmapRegionDecoder.newInstance(source, false)
                ?: Messages.fail("無法解碼圖片")
            val rawBitmap = Bitmap.createBitmap(
                targetWidth,
                targetHeight,
                Bitmap.Config.ARGB_8888,
            )
            // Decode in tiles, each padded by one sample to avoid seams at tile borders
            try {
                val canvas = Canvas(rawBitmap)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // Each tile covers 1024 decoded pixels per side, whatever the sample size.
                val region = 1024 * sampleSize
                var top = 0
                while (top < bounds.outHeight) {
                    var left = 0
                    while (left < bounds.outWidth) {
                        val right = minOf(bounds.outWidth, left + region)
                        val bottom = minOf(bounds.outHeight, top + region)
                        val sourceRect = Rect(
                            max(0, left - sampleSize),
                            max(0, top - sampleSize),
                            minOf(bounds.outWidth, right + sampleSize),
                            minOf(bounds.outHeight, bottom + sampleSize),
                        )
                        val options = BitmapFactory.Options()
                        options.inSampleSize = sampleSize
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888
                        // The tile comes back already downsampled by sampleSize; its size is not
                        // exactly the destination size, so it is stretched below.
                        val tile = regionDecoder.decodeRegion(sourceRect, options)
                            ?: throw IllegalStateException("無法解碼圖片區域")
                        try {
                            rawBitmap.setHasAlpha(tile.hasAlpha())
                            canvas.save()
                            // Clips to the unpadded tile's place in the target, so the padding
                            // pixels only feed the filtering and are never drawn twice over a
                            // neighbour.
                            canvas.clipRect(
                                left * targetWidth.toFloat() / bounds.outWidth.toFloat(),
                                top * targetHeight.toFloat() / bounds.outHeight.toFloat(),
                                right * targetWidth.toFloat() / bounds.outWidth.toFloat(),
                                bottom * targetHeight.toFloat() / bounds.outHeight.toFloat(),
                            )
                            // Maps the padded source rectangle into target coordinates. A tile
                            // ending at x=1024 in an 8000-wide image drawn to 2000 wide lands at
                            // x=256.
                            canvas.drawBitmap(
                                tile,
                                null,
                                RectF(
                                    sourceRect.left * targetWidth.toFloat() / bounds.outWidth.toFloat(),
                                    sourceRect.top * targetHeight.toFloat() / bounds.outHeight.toFloat(),
                                    sourceRect.right * targetWidth.toFloat() / bounds.outWidth.toFloat(),
                                    sourceRect.bottom * targetHeight.toFloat() / bounds.outHeight.toFloat(),
                                ),
                                paint,
                            )
                            canvas.restore()
                        } finally {
                            tile.recycle()
                        }
                        left = right
                    }
                    // Same step as left = right, kept within the image height.
                    top = minOf(bounds.outHeight, top + region)
                }
            } catch (error: Throwable) {
                // Both native bitmaps are freed before the error is rethrown; on success the
                // decoder is released just after the loop.
                regionDecoder.recycle()
                rawBitmap.recycle()
                throw error
            }
            regionDecoder.recycle()
            val orientation = try {
                ExifReader(source).readOrientation()
            } catch (e: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            // EXIF values 2 to 8 become flips, rotations or both; any other value leaves an
            // identity matrix and the decode is used as is.
            val orientationMatrix = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        setRotate(90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        setRotate(-90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                    else -> return@apply
                }
            }
            if (orientationMatrix.isIdentity) {
                rawBitmap
            } else {
                // createBitmap places the rotated result at the origin and may return its input
                // when nothing changes, hence the identity check before recycling.
                Bitmap.createBitmap(
                    rawBitmap,
                    0,
                    0,
                    rawBitmap.width,
                    rawBitmap.height,
                    orientationMatrix,
                    true,
                ).also { orientedBitmap ->
                    if (orientedBitmap !== rawBitmap) rawBitmap.recycle()
                }
            }
        }
        // Kotlin's mod keeps the result in 0..3, so -1 quarter turn becomes 3, that is 270
        // degrees.
        val quarterTurns = recipe.double("quarterTurns").toInt().mod(4)
        val corrected = if (quarterTurns == 0) {
            decoded
        } else {
            // The rotation is applied to the whole image before cropping, which is why crop
            // fractions refer to the turned image.
            Bitmap.createBitmap(
                decoded,
                0,
                0,
                decoded.width,
                decoded.height,
                Matrix().apply { setRotate(90f * quarterTurns) },
                true,
            ).also { bitmap ->
                if (bitmap !== decoded) decoded.recycle()
            }
        }
        // Transparency decides the encoding later: PNG when alpha is present, JPEG otherwise.
        val hasAlpha = corrected.hasAlpha()
        val output = Bitmap.createBitmap(
            outputWidth,
            outputHeight,
            Bitmap.Config.ARGB_8888,
        ).also { it.setHasAlpha(hasAlpha) }
        return try {
            // Fractions become pixels of the turned image. Crop 0.25, 0.1, 0.5, 0.8 on 2000x1500
            // gives left 500, top 150, right 1500, bottom 1350.
            val sourceLeft = (crop[0] * corrected.width)
                .roundToInt()
                .coerceIn(0, corrected.width - 1)
            val sourceTop = (crop[1] * corrected.height)
                .roundToInt()
                .coerceIn(0, corrected.height - 1)
            val sourceRight = ((crop[0] + crop[2]) * corrected.width)
                .roundToInt()
                .coerceIn(1, corrected.width)
            val sourceBottom = ((crop[1] + crop[3]) * corrected.height)
                .roundToInt()
                .coerceIn(1, corrected.height)
            val sourceRect = Rect(sourceLeft, sourceTop, sourceRight, sourceBottom)
            // Rounding and clamping can collapse a very thin crop to zero width, which this check
            // rejects.
            require(sourceRect.width() > 0 && sourceRect.height() > 0) { "裁剪範圍無效" }
            val canvas = Canvas(output)
            // The crop rectangle is stretched to fill the whole output, so its aspect ratio is set
            // by the output size.
            canvas.drawBitmap(
                corrected,
                sourceRect,
                Rect(0, 0, outputWidth, outputHeight),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            val strokes = recipe["strokes"] as? List<*> ?: emptyList<Any?>()
            // The blurred copy is built only when at least one stroke is a blur brush.
            val blurSource = if (
                strokes.any { stroke ->
                    (stroke as? Map<*, *>)?.get("shape") == "blur"
                }
            ) {
                blurRegion(corrected, sourceRect)
            } else {
                null
            }
            try {
                drawStrokes(
                    strokes,
                    canvas,
                    outputWidth,
                    outputHeight,
                    corrected.width,
                    corrected.height,
                    crop,
                    blurSource,
                )
                canvas.save()
                // Maps reference units onto output pixels: reference 1080 wide over an output 2160
                // wide scales by 2.
                canvas.scale(outputWidth / referenceWidth.toFloat(), outputHeight / referenceHeight.toFloat())
                drawWatermark(
                    recipe["watermark"] as? Map<*, *> ?: emptyMap<Any?, Any?>(),
                    canvas,
                    referenceWidth,
                    referenceHeight,
                )
                canvas.restore()
            } finally {
                // The blur copy is freed even when drawing throws.
                blurSource?.recycle()
            }
            corrected.recycle()
            // Releases the large source before encoding, so it and the output are not both held
            // during compression.
            saveBitmap(output, arguments.getValue("destination") as String, hasAlpha, arguments.double("maxFileBytes", 8_388_608.0).toLong())
        } finally {
            // The check avoids recycling twice when the early release above already ran.
            if (!corrected.isRecycled) corrected.recycle()
            output.recycle()
        }
    }

    /**
     * Points arrive as fractions of the turned full image and are mapped into output pixels
     * through the crop. Stroke widths scale with the image, and blur strokes paint pixels from
     * blurSource instead of a colour.
     */
    private fun drawStrokes(
        strokes: List<*>,
        canvas: Canvas,
        width: Int,
        height: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        crop: List<Float>,
        blurSource: Bitmap?,
    ) {
        for (value in strokes) {
            @Suppress("UNCHECKED_CAST")
            val stroke = value as? Map<String, Any?> ?: continue
            @Suppress("UNCHECKED_CAST")
            val normalizedPoints = stroke["points"] as? List<Any?> ?: continue
            // Mapping example: x 0.5 with crop left 0.25 and width 0.5 into a 1000-pixel output
            // gives (0.5 - 0.25) / 0.5 * 1000 = 500. Points that are not pairs are dropped.
            val points = normalizedPoints.mapNotNull { point ->
                @Suppress("UNCHECKED_CAST")
                val values = point as? List<Any?>
                if (values == null || values.size != 2) {
                    null
                } else {
                    PointF(
                        ((values[0] as Number).toFloat() - crop[0]) / crop[2] * width,
                        ((values[1] as Number).toFloat() - crop[1]) / crop[3] * height,
                    )
                }
            }.toMutableList()
            if (points.isEmpty()) continue
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Colours sent as unsigned 32-bit values do not fit an Int; going through Long
                // keeps their low 32 bits as the ARGB colour.
                color = (stroke["colorARGB"] as? Number)?.toLong()?.toInt() ?: Color.WHITE
                // Width is a fraction of the turned image's short edge, converted to output
                // pixels. 0.006 of 1500 is 9 source pixels; with output 1000 and crop 0.5 of 2000
                // that is 9 output pixels, and never under 1.
                strokeWidth = max(
                    1f,
                    stroke.double("widthFraction", 0.006).toFloat() *
                        min(sourceWidth, sourceHeight) *
                        width /
                        (sourceWidth * crop[2]),
                )
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val start = points.first()
            val end = points.last()
            // Rectangles and ovals use only the first and last points as opposite corners,
            // whatever the point order.
            val rectBounds = RectF(
                min(start.x, end.x),
                min(start.y, end.y),
                max(start.x, end.x),
                max(start.y, end.y),
            )
            // Unknown or missing shapes fall through to the freehand path at the end.
            when (val shape = stroke["shape"]) {
                "blur" -> {
                    val original = blurSource ?: run {
                        Messages.fail("無法套用模糊，請重試")
                        return
                    }
                    // An opaque paint colour keeps the shader's pixels at full strength.
                    paint.color = Color.WHITE
                    paint.isFilterBitmap = true
                    // SRC replaces the pixels under the stroke with blurred ones instead of
                    // blending over them.
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                    paint.shader = BitmapShader(
                        original,
                        Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP,
                    ).also { shader ->
                        shader.setLocalMatrix(
                            Matrix().apply {
                                // The blurred copy covers exactly the crop, so stretching it to
                                // the output size lines it up with what was drawn there.
                                setScale(
                                    width / original.width.toFloat(),
                                    height / original.height.toFloat(),
                                )
                            },
                        )
                    }
                    // A single tap draws one round dot whose size is the stroke width.
                    if (points.size == 1) {
                        canvas.drawPoint(start.x, start.y, paint)
                    } else {
                        canvas.drawPath(
                            Path().apply {
                                moveTo(start.x, start.y)
                                points.drop(1).forEach { lineTo(it.x, it.y) }
                            },
                            paint,
                        )
                    }
                }
                "rectangle", "rect" -> canvas.drawRect(rectBounds, paint)
                "circle", "oval" -> canvas.drawOval(rectBounds, paint)
                "line", "arrow" -> {
                    canvas.drawLine(start.x, start.y, end.x, end.y, paint)
                    if (stroke["shape"] == "arrow") {
                        val angle = atan2(end.y - start.y, end.x - start.x)
                        // The arrowhead wings are four stroke widths long.
                        val head = paint.strokeWidth * 4
                        // Two arrowhead wings at ±30 degrees from the line
                        listOf(-PI / 6, PI / 6).forEach { offset ->
                            val a = angle + offset
                            canvas.drawLine(
                                end.x,
                                end.y,
                                end.x - kotlin.math.cos(a).toFloat() * head,
                                end.y - kotlin.math.sin(a).toFloat() * head,
                                paint,
                            )
                        }
                    }
                }
                else -> {
                    if (points.size == 1) {
                        canvas.drawPoint(start.x, start.y, paint)
                    } else {
                        canvas.drawPath(
                            Path().apply {
                                moveTo(start.x, start.y)
                                points.drop(1).forEach { lineTo(it.x, it.y) }
                            },
                            paint,
                        )
                    }
                }
            }
        }
    }

    /**
     * Draws in reference coordinates (width and height are the reference size, the canvas already
     * scaled). It either tiles rotated text across the whole image or draws a single labelled box
     * in a corner.
     */
    private fun drawWatermark(recipe: Map<*, *>, canvas: Canvas, width: Int, height: Int) {
        if (recipe["enabled"] != true) return
        val text = recipe["text"] as? String ?: ""
        if (text.isBlank()) return Messages.reject("無法取得浮水印文字")
        val base = minOf(width, height).toFloat()
        val repeated = recipe["style"] == "diagonalRepeat"
        // Density packs the tiling tighter above 1 and looser below, limited to 0.6..1.8.
        val density = recipe.double("density", 1.0).toFloat().coerceIn(0.6f, 1.8f)
        // For a 1080x1920 reference the short edge is 1080, giving 54 when tiled and 37.8 for the
        // box, both within 8..64.
        val fontSize = (base * if (repeated) 0.05f else 0.035f).coerceIn(8f, 64f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = fontSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // Opacity 0.12 gives alpha 30; the 0.04..0.30 range limits it to 10..76.
            alpha = if (repeated) {
                (recipe.double("opacity", 0.12).coerceIn(0.04, 0.30) * 255).toInt()
            } else {
                240
            }
        }
        val textWidth = paint.measureText(text)
        val textHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent

        if (repeated) {
            // Spacing never falls below four font sizes, so long text or high density cannot make
            // tiles overlap heavily.
            val xSpacing = max(fontSize * 4, (textWidth * 2f) / density)
            val ySpacing = max(fontSize * 4, (textHeight * 5f) / density)
            var index = 0
            // Starting and ending one text width outside the canvas lets the rotated copies reach
            // into every edge and corner.
            var y = -textWidth
            while (y < height + textWidth) {
                // Odd rows start half a spacing further right, staggering the pattern.
                var x = -textWidth + if (index % 2 == 0) 0f else xSpacing / 2
                while (x < width + textWidth) {
                    canvas.save()
                    canvas.translate(x, y)
                    canvas.rotate(-30f)
                    // Drawing at minus the ascent puts the top of the text, not its baseline, at
                    // the translated origin.
                    canvas.drawText(text, 0f, -paint.fontMetrics.ascent, paint)
                    canvas.restore()
                    x += xSpacing
                }
                y += ySpacing
                index++
            }
            return
        }

        // Padding is 2.5% of the short edge, at least 6 units.
        val padding = max(6f, base * 0.025f)
        // The box never exceeds the width minus both paddings; longer text is cut off by the clip
        // below.
        val boxWidth = min(width.toFloat() - padding * 2, textWidth + padding)
        val boxHeight = textHeight + padding
        // cornerStamp sits top left; every other style sits bottom right.
        val box = if (recipe["style"] == "cornerStamp") {
            RectF(padding, padding, padding + boxWidth, padding + boxHeight)
        } else {
            RectF(
                width - padding - boxWidth,
                height - padding - boxHeight,
                width - padding,
                height - padding,
            )
        }
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x7A000000.toInt() }
        if (recipe["style"] == "cornerStamp") {
            val colors = (recipe["gradientColors"] as? List<*>)
                ?.map { (it as Number).toLong().toInt() }
                ?.toIntArray()
            // A gradient needs at least two colours; otherwise the box keeps its plain translucent
            // dark fill.
            if (colors != null && colors.size >= 2) {
                backgroundPaint.shader = LinearGradient(
                    box.left,
                    box.top,
                    box.right,
                    box.bottom,
                    colors,
                    null,
                    Shader.TileMode.CLAMP,
                )
            }
        }
        canvas.drawRoundRect(
            box,
            max(4f, fontSize * 0.35f),
            max(4f, fontSize * 0.35f),
            backgroundPaint,
        )
        canvas.save()
        canvas.clipRect(box)
        // Text is inset by half the padding inside the box and clipped to it.
        canvas.drawText(text, box.left + padding / 2, box.top + padding / 2 - paint.fontMetrics.ascent, paint)
        canvas.restore()
    }

    /**
     * Writes JPEG or PNG next to the destination path stem, first to a .part file that is renamed
     * only once it fits maxBytes. The reply describes the file that was written.
     */
    private fun saveBitmap(bitmap: Bitmap, destination: String, transparent: Boolean, maxBytes: Long): Map<String, Any?> {
        val extension = if (transparent) ".png" else ".jpg"
        val file = File(destination + extension)
        // Writing to a side file means a failed or oversized encode never leaves a partial image
        // at the final path.
        val temporary = File(file.path + ".part")
        try {
            // Lower the JPEG quality step by step until the file fits the size limit
            val qualities = if (transparent) listOf(100) else listOf(92, 88, 84, 76, 68)
            // Each attempt overwrites the side file; the loop stops at the first quality whose
            // size fits.
            for (quality in qualities) {
                FileOutputStream(temporary).use { output ->
                    require(bitmap.compress(if (transparent) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, quality, output)) { "圖片編碼失敗" }
                }
                // PNG gets a single attempt because its output is lossless and does not shrink
                // with quality.
                if (temporary.length() <= maxBytes) break
            }
            // Still too large after the lowest quality ends the call with an error, and the side
            // file is removed below.
            require(temporary.length() <= maxBytes) { "圖片超過 8 MiB，請調整圖片後重試" }
            require(temporary.renameTo(file)) { "圖片儲存失敗，請重試" }
        } finally {
            // After a successful rename no file remains at the side path, so this only cleans up
            // failures.
            temporary.delete()
        }
        return mapOf("path" to file.path, "filename" to file.name, "mimeType" to if (transparent) "image/png" else "image/jpeg", "width" to bitmap.width, "height" to bitmap.height, "byteSize" to file.length())
    }



    /**
     * Decodes one rectangle of a tall image, optionally subsampled, and saves it as PNG at
     * destination plus ".png". An existing file at that path is returned as is, so the same
     * destination decodes only once.
     */
    private fun getLongImageRegion(arguments: Map<String, Any?>): Map<String, Any?> {
        val destination = arguments.getValue("destination") as String
        val reusable = File("$destination.png")
        // Reuse is by path alone; the request's rectangle is not compared with the cached file.
        if (reusable.exists()) {
            val bounds = readImageBounds(reusable.path)
            return mapOf(
                "path" to reusable.path,
                "filename" to reusable.name,
                "mimeType" to "image/png",
                "width" to bounds.outWidth,
                "height" to bounds.outHeight,
                "byteSize" to reusable.length(),
            )
        }
        val decoder = BitmapRegionDecoder.newInstance(arguments.getValue("path") as String, false)
            ?: Messages.fail("無法讀取長圖")
        return try {
            val left = arguments.double("x").toInt()
            val top = arguments.double("y").toInt()
            val sampleSize = max(1, arguments.double("sample", 1.0).toInt())
            // Right and bottom are clamped to the image, so a rectangle overhanging the edge is
            // shortened rather than rejected.
            val right = min(decoder.width, left + arguments.double("width").toInt())
            val bottom = min(decoder.height, top + arguments.double("height").toInt())
            val region = Rect(left, top, right, bottom)
            // The decoded size must stay within 2048 per side. A 1080x4096 region with sample 2
            // gives 540x2048 and passes; sample 1 fails.
            require(left >= 0 && top >= 0 && region.width() > 0 && region.height() > 0 && region.width() / sampleSize <= 2048 && region.height() / sampleSize <= 2048) { "長圖預覽範圍無效" }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = decoder.decodeRegion(region, options) ?: throw IllegalStateException("無法解碼長圖區域")
            try {
                // Always PNG, under a 16 MiB limit.
                saveBitmap(bitmap, destination, true, 16 * 1024 * 1024L)
            } finally {
                bitmap.recycle()
            }
        } finally {
            decoder.recycle()
        }
    }

    private companion object {
        /**
         * Reads any numeric value as Double; a missing key or non-number gives the default.
         */
        fun Map<*, *>.double(key: String, defaultValue: Double = 0.0): Double =
            (this[key] as? Number)?.toDouble() ?: defaultValue

        /**
         * Chooses the decode size: the requested long edge, held to 16380 per side and 16,000,000
         * pixels. For 4000x3000 and requested 2000: 0.5, 4.095 and 1.155 give scale 0.5, so
         * 2000x1500.
         */
        fun computeTargetSize(
            requestedScale: Float,
            sourceWidth: Int,
            sourceHeight: Int,
        ): Pair<Int, Int> {
            val scale = minOf(
                requestedScale.toDouble() / max(sourceWidth, sourceHeight),
                16380.0 / max(sourceWidth, sourceHeight),
                sqrt(16_000_000.0 / (sourceWidth.toDouble() * sourceHeight)),
            )
            return Pair(
                max(1, floor(sourceWidth * scale).toInt()),
                max(1, floor(sourceHeight * scale).toInt()),
            )
        }

        /**
         * Reads only the header, so no pixel memory is used; width and height stay zero or
         * negative when the file cannot be decoded.
         */
        fun readImageBounds(path: String): BitmapFactory.Options {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                Messages.reject("無法讀取圖片，請重新選擇")
            }
            return options
        }

        /**
         * 1 means still and 2 or more means animated; every GIF counts as animated and unknown
         * types as still.
         */
        fun getFrameCount(path: String, mimeType: String?): Int = when (mimeType) {
            "image/gif" -> 2
            "image/png" -> RandomAccessFile(path, "r").use { readPngFrameCount(it) }
            "image/webp" -> RandomAccessFile(path, "r").use { readWebpFrameCount(it) }
            else -> 1
        }

        /**
         * Walks the RIFF chunks of a WebP: an animation flag in VP8X or an ANIM or ANMF chunk
         * means animated, and reaching the declared end without one means still.
         */
        fun readWebpFrameCount(file: RandomAccessFile): Int {
            require(
                file.length() >= 12 &&
                    file.readInt() == 1380533830 // "RIFF"
            ) { return Messages.reject("WebP 圖片標頭無效") }
            // The RIFF size counts from byte 8 onward, so the container ends 8 bytes after the
            // first two fields.
            val end = 8L + readUInt32(file, true)
            require(
                file.readInt() == 1464156752 && // "WEBP"
                    end >= 12 &&
                    end <= file.length()
            ) { return Messages.reject("WebP 圖片標頭無效") }

            var chunkCount = 0
            // At most 4096 chunks are read, so a file with endless tiny chunks cannot keep the
            // loop running.
            while (chunkCount < 4096) {
                // Landing exactly on the end means every chunk was read and none marked animation.
                if (file.filePointer == end) return 1
                require(end - file.filePointer >= 8L) { return Messages.reject("WebP 圖片區塊不完整") }
                val chunkId = file.readInt()
                val chunkSize = readUInt32(file, true)
                val dataOffset = file.filePointer
                // RIFF chunks are padded to an even size
                val dataEnd = dataOffset + chunkSize + (chunkSize and 1L)
                // A chunk that runs past the container is rejected before any seek or read inside
                // it.
                require(dataEnd <= end) { return Messages.reject("WebP 圖片區塊不完整") }
                when (chunkId) {
                    1448097880 -> { // "VP8X"
                        // Only the flags byte, the first byte of the chunk data, is read.
                        require(chunkSize >= 10) { return Messages.reject("WebP 圖片標頭無效") }
                        // Animation flag of the extended header
                        if ((file.readUnsignedByte() and 2) != 0) {
                            return 2
                        }
                    }
                    1095649613, // "ANIM"
                    1095650630 -> { // "ANMF"
                        return 2
                    }
                }
                // Jumping to the padded end realigns on the next chunk header whether or not the
                // data was read.
                file.seek(dataEnd)
                chunkCount++
            }
            return Messages.fail("圖片標頭過於複雜，請重新選擇")
        }

        /**
         * Walks the PNG chunks after the signature. The animation control chunk must come before
         * image data, so meeting IDAT or IEND first proves a still image.
         */
        fun readPngFrameCount(file: RandomAccessFile): Int {
            require(
                file.length() >= 8 &&
                    file.readInt() == -1991225785 && // "\x89PNG"
                    file.readInt() == 218765834 // "\r\n\x1A\n"
            ) { return Messages.reject("PNG 圖片標頭無效") }
            var chunkCount = 0
            while (chunkCount < 4096) {
                // Twelve bytes are needed for length, type and CRC.
                require(file.length() - file.filePointer >= 12) { return Messages.reject("PNG 圖片區塊不完整") }
                val chunkSize = readUInt32(file, false)
                val chunkType = file.readInt()
                val dataOffset = file.filePointer
                // The data plus its 4-byte CRC must fit in the rest of the file.
                require(chunkSize <= Int.MAX_VALUE && chunkSize + 4 <= file.length() - dataOffset) { return Messages.reject("PNG 圖片區塊不完整") }
                when (chunkType) {
                    1633899596 -> { // "acTL"
                        require(chunkSize == 8L) { return Messages.reject("PNG 動畫標頭無效") }
                        // The frame count field: 0 is rejected, and 1 is raised to 2 so any
                        // animation header marks the file animated.
                        return readUInt32(file, false)
                            .takeIf { it > 0 }
                            ?.coerceIn(2, Int.MAX_VALUE.toLong())
                            ?.toInt()
                            ?: Messages.reject("PNG 動畫標頭無效")
                    }
                    1717785676, // "fcTL"
                    1717846356 -> { // "fdAT"
                        return 2
                    }
                    1229209940, // "IDAT"
                    1229278788 -> { // "IEND"
                        return 1
                    }
                }
                // Skip the chunk data and its CRC
                file.seek(dataOffset + chunkSize + 4)
                chunkCount++
            }
            return Messages.fail("圖片標頭過於複雜，請重新選擇")
        }

        /**
         * Reads four bytes as unsigned, swapping byte order for little-endian formats. Bytes FF FF
         * FF FF give 4294967295 instead of -1.
         */
        fun readUInt32(file: RandomAccessFile, littleEndian: Boolean): Long {
            val value = file.readInt()
            return (if (littleEndian) Integer.reverseBytes(value) else value)
                .toLong() and 0xFFFF_FFFFL
        }

        /**
         * Downscales the crop region to a small bitmap and box-blurs it twice in each direction.
         * Blur strokes later stretch it back up, so most of the softening comes from the
         * downscale.
         */
        fun blurRegion(source: Bitmap, region: Rect): Bitmap {
            val requestedScale = getBlurScale(region)
            // Never below 1 pixel per side, so even an extreme scale yields a valid bitmap.
            val width = max(1, floor(region.width() * requestedScale).toInt())
            val height = max(1, floor(region.height() * requestedScale).toInt())
            val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            return try {
                Canvas(image).drawBitmap(
                    source,
                    region,
                    Rect(0, 0, width, height),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
                val count = width * height
                val buffer = IntArray(count)
                val temporary = IntArray(count)
                image.getPixels(buffer, 0, width, 0, 0, width, height)
                // Each round blurs rows into temporary and then columns back into buffer, so the
                // result always ends in buffer.
                repeat(2) {
                    boxBlurPass(buffer, temporary, width, height, horizontal = true)
                    boxBlurPass(temporary, buffer, width, height, horizontal = false)
                }
                image.setPixels(buffer, 0, width, 0, 0, width, height)
                image
            } catch (error: Throwable) {
                image.recycle()
                throw error
            }
        }

        /**
         * Sets the short edge near 96 pixels within 1024 on the long edge and 65,536 pixels in
         * total. For 1000x800: 0.12, 1.024 and 0.286 give 0.12, so 120x96; tiny regions are
         * enlarged.
         */
        fun getBlurScale(bounds: Rect): Double = minOf(
            96.0 / min(bounds.width(), bounds.height()),
            1024.0 / max(bounds.width(), bounds.height()),
            sqrt(65_536.0 / (bounds.width().toDouble() * bounds.height().toDouble())),
        )

        /**
         * Averages each pixel with 3 neighbours on each side along one axis. Samples past an edge
         * repeat the edge pixel, so borders do not darken.
         */
        fun boxBlurPass(
            source: IntArray,
            destination: IntArray,
            width: Int,
            height: Int,
            horizontal: Boolean,
        ) {
            val radius = 3
            for (y in 0 until height) for (x in 0 until width) {
                var alpha = 0
                var red = 0
                var green = 0
                var blue = 0
                for (offset in -radius..radius) {
                    val sampleX = if (horizontal) {
                        (x + offset).coerceIn(0, width - 1)
                    } else {
                        x
                    }
                    val sampleY = if (horizontal) {
                        y
                    } else {
                        (y + offset).coerceIn(0, height - 1)
                    }
                    val color = source[sampleY * width + sampleX]
                    // Sums reach at most 7 x 255 per channel, far from overflowing an Int.
                    alpha += Color.alpha(color)
                    red += Color.red(color)
                    green += Color.green(color)
                    blue += Color.blue(color)
                }
                // Seven samples per pixel; the integer division rounds each channel down.
                val span = radius * 2 + 1
                destination[y * width + x] = Color.argb(
                    alpha / span,
                    red / span,
                    green / span,
                    blue / span,
                )
            }
        }
    }
}
