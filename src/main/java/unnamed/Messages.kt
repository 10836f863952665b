/*
 * Ends the current call with a message for the user; the plugins turn it into their error reply.
 * reject is for bad input, fail for an operation that failed.
 */
package unnamed

object Messages {
    fun reject(message: String): Nothing = throw IllegalArgumentException(message)

    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

/** The image tools channel's method names. */
object Methods {
    const val GetImageInfo = "getImageInfo"
    const val ProcessLongImageRegion = "processLongImageRegion"
    const val ProcessPhoto = "processPhoto"
}
