/*
 * Reads an image file's EXIF orientation (1 to 8) with the framework's ExifInterface; 1, no
 * transform, when the file has none.
 */
package unnamed

import android.media.ExifInterface

class ExifReader(private val path: String) {
    fun readOrientation(): Int =
        ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            .takeIf { it != ExifInterface.ORIENTATION_UNDEFINED } ?: ExifInterface.ORIENTATION_NORMAL
}
