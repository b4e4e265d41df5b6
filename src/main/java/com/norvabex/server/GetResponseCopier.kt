package com.norvabex.server

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

/**
 * Copies the whole [file] to the GET response stream.
 */
internal class GetResponseCopier(private val file: File) : (OutputStream) -> Unit {
    override fun invoke(outputStream: OutputStream) {
        // Only the file stream is closed here; the response stream stays open.
        FileInputStream(file).use { it.copyTo(outputStream) }
    }
}
