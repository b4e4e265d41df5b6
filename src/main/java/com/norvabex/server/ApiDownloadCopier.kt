package com.norvabex.server

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

/**
 * Copies the whole [file] to the output stream.
 */
internal class ApiDownloadCopier(private val file: File) : (OutputStream) -> Unit {
    override fun invoke(out: OutputStream) {
        // Only the input stream is closed here; the output stream stays open for the caller.
        FileInputStream(file).use { it.copyTo(out) }
    }
}
