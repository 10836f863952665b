/*
 * Calls the image tools channel on images drawn into a fresh temporary folder, left half red and
 * right half blue. getImageInfo is checked for displayed size and frame count,
 * processLongImageRegion for its PNG crop and reuse by destination, and processPhoto for turns,
 * crops, strokes, watermark, output format and refusals. The chunk helper splices animation chunks
 * into still PNG and WebP files, and pixel decodes a reply's output file so its colours can be
 * read.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import example.App
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageToolsPluginTest {
    private lateinit var app: App
    /**
     * createTempFile gives a unique name; deleting it and making a folder there gives each test
     * instance its own folder.
     */
    private val dir = File.createTempFile("images", "").apply { delete(); mkdirs() }

    @Before
    fun start() {
        app = App()
    }

    @After
    fun finish() = app.close()

    private fun call(method: String, arguments: Any?) = app.call("bubble/image_tools", method, arguments)

    /** An image whose left half is red and right half blue, with alpha when transparent. */
    private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat, transparent: Boolean = false): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.RED)
            // The clip limits the second fill to the right half: at width 40, x 20 to 39 turn
            // blue.
            clipRect(width / 2, 0, width, height)
            drawColor(Color.BLUE)
        }
        // Whether the bitmap reports alpha; the tests give transparent sources to the cases that
        // expect PNG output, and the opaque JPEG source yields JPEG.
        bitmap.setHasAlpha(transparent)
        return File(dir, name).apply { outputStream().use { bitmap.compress(format, 100, it) } }
    }

    /**
     * A PNG chunk is big-endian length, type, data and a CRC-32 over type and data; a RIFF chunk,
     * as WebP uses, is type, little-endian size and data with no CRC.
     */
    private fun chunk(type: String, data: ByteArray, order: ByteOrder): ByteArray {
        val header = ByteBuffer.allocate(8).order(order)
        if (order == ByteOrder.BIG_ENDIAN) header.putInt(data.size).put(type.toByteArray()) else header.put(type.toByteArray()).putInt(data.size)
        if (order == ByteOrder.LITTLE_ENDIAN) return header.array() + data
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt()
        return header.array() + data + ByteBuffer.allocate(4).putInt(crc).array()
    }

    /** A PNG with an animation control chunk for frames before its image data. */
    private fun animatedPng(frames: Int): File {
        val still = image("still.png", 8, 8, Bitmap.CompressFormat.PNG).readBytes()
        val acTL = chunk("acTL", ByteBuffer.allocate(8).putInt(frames).putInt(0).array(), ByteOrder.BIG_ENDIAN)
        // 33 is the 8-byte PNG signature plus the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4
        // CRC), so acTL sits right after IHDR; its data is the frame count, then 0 plays.
        return File(dir, "animated$frames.png").apply { writeBytes(still.copyOfRange(0, 33) + acTL + still.copyOfRange(33, still.size)) }
    }

    /** A WebP with an ANIM chunk after its image, the RIFF size grown to match. */
    private fun animatedWebp(): File {
        val still = image("still.webp", 8, 8, Bitmap.CompressFormat.WEBP_LOSSLESS).readBytes() + chunk("ANIM", ByteArray(6), ByteOrder.LITTLE_ENDIAN)
        // The RIFF size at offset 4 counts the file minus its first 8 bytes, the tag and the size
        // field; it is written into still in place through the wrapped buffer.
        ByteBuffer.wrap(still).order(ByteOrder.LITTLE_ENDIAN).putInt(4, still.size - 8)
        return File(dir, "animated.webp").apply { writeBytes(still) }
    }

    private fun gif() = File(dir, "one.gif").apply {
        // The tests expect this file to report 2 frames and to be refused by processPhoto.
        writeBytes(byteArrayOf(71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59))
    }

    private fun info(file: File) = call("getImageInfo", mapOf("path" to file.path)).value as Map<*, *>

    private fun photo(source: File, width: Int, height: Int, recipe: Map<String, Any?>, vararg extra: Pair<String, Any?>) = call(
        "processPhoto",
        mapOf("path" to source.path, "destination" to "$dir/out", "width" to width, "height" to height, "recipe" to recipe, *extra),
    )

    private fun pixel(reply: App.Reply, x: Int, y: Int) = BitmapFactory.decodeFile((reply.value as Map<*, *>)["path"] as String).getPixel(x, y)

    @Test
    fun imageInfoGivesTheDisplayedSizeAfterExifOrientation() {
        val jpeg = image("photo.jpg", 40, 20, Bitmap.CompressFormat.JPEG)
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // Orientation 6 swaps the reported sizes, 40 by 20 becoming 20 by 40; the PNG carries no
        // EXIF and reports orientation 1.
        assertEquals(mapOf("width" to 20, "height" to 40, "orientation" to 6, "frames" to 1), info(jpeg))
        assertEquals(mapOf("width" to 40, "height" to 20, "orientation" to 1, "frames" to 1), info(image("photo.png", 40, 20, Bitmap.CompressFormat.PNG)))
    }

    @Test
    fun gifAnimatedPngAndAnimatedWebpCountAsAnimated() {
        assertEquals(2, info(gif())["frames"])
        assertEquals(5, info(animatedPng(5))["frames"])
        // An acTL claiming one frame still reports 2, while a count of 0 is refused.
        assertEquals(2, info(animatedPng(1))["frames"])
        assertEquals(2, info(animatedWebp())["frames"])
        assertEquals(1, info(image("still.webp", 8, 8, Bitmap.CompressFormat.WEBP_LOSSLESS))["frames"])
        assertEquals("PHOTO_FAILED: PNG 動畫標頭無效", call("getImageInfo", mapOf("path" to animatedPng(0).path)).error)
    }

    @Test
    fun longImageRegionIsSavedAsPngAndReusedByDestination() {
        val tall = image("tall.png", 20, 300, Bitmap.CompressFormat.PNG)
        val region = mapOf("path" to tall.path, "destination" to "$dir/region", "x" to 5, "y" to 100, "width" to 10, "height" to 100)
        val first = call("processLongImageRegion", region)
        assertEquals(mapOf("width" to 10, "height" to 100, "mimeType" to "image/png"), (first.value as Map<*, *>).filterKeys { it in setOf("width", "height", "mimeType") })
        // The region starts at x 5, so its x 4 is source x 9, still red, and its x 5 is source x
        // 10, the first blue column of a 20-wide image.
        assertEquals(Color.RED, pixel(first, 4, 50))
        assertEquals(Color.BLUE, pixel(first, 5, 50))
        // The same destination returns the first result unchanged, though the size asked for
        // differs.
        assertEquals(first.value, call("processLongImageRegion", region + mapOf("width" to 4, "height" to 4)).value)
        // A new destination is used so that x = -1 is checked instead of the saved result being
        // reused.
        assertEquals("PHOTO_FAILED: 長圖預覽範圍無效", call("processLongImageRegion", region + mapOf("destination" to "$dir/other", "x" to -1)).error)
    }

    @Test
    fun photoIsTurnedCroppedAndDrawnOn() {
        // Turned a quarter clockwise, the red left half lies on top; the crop keeps that top half.
        val source = image("photo.png", 40, 20, Bitmap.CompressFormat.PNG, transparent = true)
        val recipe = mapOf(
            "quarterTurns" to 1,
            "crop" to listOf(0, 0, 1, 0.5),
            "strokes" to listOf(mapOf("shape" to "line", "points" to listOf(listOf(0.1, 0.25), listOf(0.9, 0.25)), "colorARGB" to 0xFF00FF00L, "widthFraction" to 0.1)),
            "watermark" to mapOf("enabled" to true, "text" to "bubble", "style" to "cornerStamp"),
        )
        // Green at (50, 50) fits stroke points as fractions of the turned image before the crop: y
        // 0.25 of its 40-pixel height is 10, the middle of the 20-pixel crop, which lands at 50 of
        // 100.
        val reply = photo(source, 100, 100, recipe)
        assertEquals(listOf("image/png", 100, 100), listOf("mimeType", "width", "height").map { (reply.value as Map<*, *>)[it] })
        assertEquals(Color.RED, pixel(reply, 90, 20))
        assertEquals(Color.GREEN, pixel(reply, 50, 50))
        // The stamp's translucent box darkens the top left corner.
        assertTrue(Color.red(pixel(reply, 7, 12)) in 100..160)
        // Turned back the other way, the blue half lies on top.
        assertEquals(Color.BLUE, pixel(photo(source, 10, 10, mapOf("quarterTurns" to -1, "crop" to listOf(0, 0, 1, 0.5))), 5, 5))
    }

    @Test
    fun blurAndShapeStrokesPaintTheirPixels() {
        val source = image("photo.png", 40, 40, Bitmap.CompressFormat.PNG, transparent = true)
        val line = listOf(listOf(0.2, 0.5), listOf(0.8, 0.5))
        val strokes = listOf(
            mapOf("shape" to "blur", "points" to line, "widthFraction" to 0.2),
            mapOf("shape" to "rect", "points" to listOf(listOf(0.1, 0.1), listOf(0.9, 0.3)), "colorARGB" to 0xFF00FF00L, "widthFraction" to 0.05),
            mapOf("shape" to "oval", "points" to listOf(listOf(0.1, 0.7), listOf(0.9, 0.9)), "colorARGB" to 0xFFFFFF00L, "widthFraction" to 0.05),
        )
        // The blur runs along y 0.5 across the red and blue border; the rect's top edge lies at y
        // 0.1, so pixel y 4 of 40, and the oval's bottom at y 0.9, pixel y 36; (10, 30) lies under
        // none of them.
        val reply = photo(source, 40, 40, mapOf("strokes" to strokes))
        // Across the middle the blur mixes red into blue and blue into red.
        val mixed = pixel(reply, 20, 20)
        assertTrue(Color.red(mixed) in 40..215 && Color.blue(mixed) in 40..215)
        assertEquals(Color.RED, pixel(reply, 10, 30))
        assertEquals(Color.GREEN, pixel(reply, 20, 4))
        assertEquals(Color.YELLOW, pixel(reply, 20, 36))
    }

    @Test
    fun opaquePhotosBecomeJpegUnderTheByteLimitAndBadInputIsRefused() {
        val source = image("photo.jpg", 40, 20, Bitmap.CompressFormat.JPEG)
        val reply = photo(source, 40, 20, emptyMap())
        assertEquals("image/jpeg", (reply.value as Map<*, *>)["mimeType"])
        // 10 bytes is below any encoding, so the size message is returned.
        assertEquals("PHOTO_FAILED: 圖片超過 8 MiB，請調整圖片後重試", photo(source, 40, 20, emptyMap(), "maxFileBytes" to 10).error)
        assertEquals("PHOTO_FAILED: 圖片超出處理範圍", photo(source, 0, 20, emptyMap()).error)
        // A width of 0 and one of 16400 both fall outside the range processPhoto accepts.
        assertEquals("PHOTO_FAILED: 圖片超出處理範圍", photo(source, 16400, 100, emptyMap()).error)
        // A crop of zero width is refused.
        assertEquals("PHOTO_FAILED: 裁剪範圍無效", photo(source, 40, 20, mapOf("crop" to listOf(0, 0, 0, 1))).error)
        assertEquals("PHOTO_FAILED: 請選擇靜態圖片", photo(gif(), 40, 20, emptyMap()).error)
        assertEquals("PHOTO_FAILED: 無法取得浮水印文字", photo(source, 40, 20, mapOf("watermark" to mapOf("enabled" to true, "text" to " "))).error)
        // Arguments that are a list instead of a map get the PHOTO_ARGUMENTS error, not
        // PHOTO_FAILED.
        assertEquals("PHOTO_ARGUMENTS: 圖片參數無效", call("processPhoto", listOf(source.path)).error)
    }
}
