package com.norvabex.server

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder

/**
 * Incrementally-parsed HTTP request. The body is consumed lazily to avoid
 * loading upload files entirely into memory.
 *
 * - [body]         — reads (and caches) the full body.
 * - [bodyText]     — reads the body as a UTF-8 string.
 * - [streamBodyTo] — streams body directly to a sink without buffering it whole.
 */
class HttpRequest(
    val method: String,
    val rawPath: String,
    val version: String,
    val headers: Map<String, String>,
    val contentLength: Long,
    private val bodyInput: InputStream
) {
    private var bodyConsumed = false

    /** URL-decoded path with the query string stripped; a "+" in a path is a plus, not a space. */
    val path: String = run {
        val qIdx = rawPath.indexOf('?')
        val p = if (qIdx >= 0) rawPath.substring(0, qIdx) else rawPath
        try { URLDecoder.decode(p.replace("+", "%2B"), "UTF-8") } catch (_: Exception) { p }
    }

    /** Raw query string (after '?'), empty if absent. */
    val query: String = run {
        val qIdx = rawPath.indexOf('?')
        if (qIdx >= 0) rawPath.substring(qIdx + 1) else ""
    }

    /** Read (and cache) the full request body into a byte array. */
    val body: ByteArray by lazy {
        check(!bodyConsumed) { "Request body already consumed" }
        bodyConsumed = true
        readExactly(bodyInput, contentLength)
    }

    /** Convenience: read body as UTF-8 string. */
    val bodyText: String get() = body.toString(Charsets.UTF_8)

    /** Get a query parameter by name (returns null if absent). */
    fun queryParam(name: String): String? =
        query.split('&').mapNotNull { kv ->
            val pair = kv.split('=', limit = 2)
            if (pair.size == 2 && pair[0] == name)
                try { URLDecoder.decode(pair[1], "UTF-8") } catch (_: Exception) { pair[1] }
            else null
        }.firstOrNull()

    /** Get a header value (case-insensitive). */
    fun header(name: String): String? = headers[name.lowercase()]

    /**
     * Stream the body directly to [dest] without buffering the whole body.
     * Use this for large file uploads to avoid OOM.
     */
    fun streamBodyTo(dest: OutputStream, bufferSize: Int = 65536) {
        check(!bodyConsumed) { "Request body already consumed" }
        bodyConsumed = true
        var remaining = contentLength
        val buf = ByteArray(bufferSize)
        while (remaining > 0) {
            val toRead = minOf(buf.size.toLong(), remaining).toInt()
            val n = bodyInput.read(buf, 0, toRead)
            if (n == -1) break
            dest.write(buf, 0, n)
            remaining -= n
        }
    }

    companion object {
        /**
         * Parse an HTTP request from [input].
         * The body is NOT consumed at parse time — it is read lazily on first access.
         * Returns null if the stream ends before a valid request line is read.
         */
        fun parse(input: InputStream): HttpRequest? {
            val line = readRawLine(input) ?: return null
            val parts = line.trimEnd().split(" ")
            if (parts.size < 2) return null
            val method = parts[0]
            val rawPath = parts[1]
            val version = if (parts.size > 2) parts[2] else "HTTP/1.0"

            val headers = mutableMapOf<String, String>()
            while (true) {
                val h = readRawLine(input) ?: break
                val hl = h.trimEnd()
                if (hl.isEmpty()) break
                val colon = hl.indexOf(':')
                if (colon > 0) {
                    headers[hl.substring(0, colon).trim().lowercase()] =
                        hl.substring(colon + 1).trim()
                }
            }

            val contentLength = headers["content-length"]?.toLongOrNull() ?: 0L
            return HttpRequest(method, rawPath, version, headers, contentLength, input)
        }

        private fun readRawLine(input: InputStream): String? {
            val sb = ByteArrayOutputStream()
            var prev = -1
            while (true) {
                val b = input.read()
                if (b == -1) return if (sb.size() > 0) sb.toString("ISO-8859-1") else null
                if (b == '\n'.code && prev == '\r'.code) {
                    // Strip trailing \r
                    val data = sb.toByteArray()
                    return String(data, 0, data.size - 1, Charsets.ISO_8859_1)
                }
                sb.write(b)
                prev = b
            }
        }

        private fun readExactly(input: InputStream, n: Long): ByteArray {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var remaining = n
            while (remaining > 0) {
                val r = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (r == -1) break
                out.write(buf, 0, r)
                remaining -= r
            }
            return out.toByteArray()
        }
    }
}
