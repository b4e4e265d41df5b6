package com.norvabex.server

import java.io.File

/**
 * Installs uploaded APK files on behalf of the server.
 */
interface ApkInstaller {
    /**
     * Submit [file] for installation and return the session ID on success.
     * The caller can poll [status] with this ID.
     */
    fun install(file: File): Result<Int>

    /**
     * Return the current install status for [sessionId].
     */
    fun status(sessionId: Int): String

    companion object {
        val EXTENSIONS = setOf("apk", "apks", "xapk", "apkm")
    }
}
