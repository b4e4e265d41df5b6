/*
 * Streams a byte range of a file to the output by seeking once and then reading in 64 KiB chunks
 * until the range is sent.
 */
package com.norvabex.server

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * Writes the byte range `[start, start + length)` of [file] to the output stream.
 */
internal class ApiDownloadWriter(
    private val file: File,
    private val start: Long,
    private val length: Long,
) : (OutputStream) -> Unit {
    override fun invoke(os: OutputStream) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(65536)
            var rem = length
            while (rem > 0) {
                // Each read is capped at the bytes still owed; if the file ends first, read
                // returns -1 and the loop stops.
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), rem).toInt())
                if (n == -1) break
                os.write(buf, 0, n); rem -= n
            }
        }
    }
}
