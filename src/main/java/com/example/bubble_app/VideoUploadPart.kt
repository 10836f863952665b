/*
 * Reads one 1-based numbered, fixed-size slice of a file for chunked upload, and returns the
 * lowercase hex SHA-256 of any byte array.
 */
package com.example.bubble_app

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.math.min

object VideoUploadPart {
    fun read(source: File, totalSize: Long, partSize: Int, number: Int): ByteArray {
        require(partSize in 1..8 * 1024 * 1024)
        require(number > 0 && totalSize > 0)
        require(source.length() == totalSize) { "視頻來源已改變，請重新選取" }
        val offset = (number - 1).toLong() * partSize
        require(offset < totalSize)
        // The last part may be shorter. With totalSize 10 MiB and partSize 4 MiB, part 3 starts at
        // 8 MiB and reads 2 MiB.
        val size = min(partSize.toLong(), totalSize - offset).toInt()
        val bytes = ByteArray(size)
        RandomAccessFile(source, "r").use { file ->
            file.seek(offset)
            file.readFully(bytes)
        }
        return bytes
    }

    fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
