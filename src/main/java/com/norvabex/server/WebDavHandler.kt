/*
 * Serves one HTTP request per connection. handle parses the request, checks Basic sign-in when the
 * settings require it, then route sends /api/ paths to JSON routes and every other path to a
 * WebDAV method on a file resolved inside the root. Every response passes through send, which
 * writes the status line, headers, Content-Length and "Connection: close", then the optional body,
 * into one buffered stream that handle flushes at the end. The locks map comes from outside, so it
 * outlives this request. Its entries are keyed by root-relative path, expire by time and are
 * honoured through the If header.
 */
package com.norvabex.server

import com.google.gson.Gson
import com.norvabex.auth.User
import com.norvabex.auth.UserManager
import com.norvabex.settings.AppSettings
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.Socket
import java.net.URI
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers one request on [socket] (one request per connection, "Connection: close"): WebDAV on
 * the files under [rootDir], the browser page and its /api/ routes.
 */
class WebDavHandler(
    private val socket: Socket,
    rootDir: File,
    private val userManager: UserManager,
    private val settings: AppSettings,
    private val locks: ConcurrentHashMap<String, LockInfo>,
    private val assetsProvider: AssetsProvider,
    private val apkInstaller: ApkInstaller?,
) {
    companion object {
        private const val XML = "application/xml; charset=utf-8"
        private const val JSON = "application/json; charset=utf-8"
        /**
         * Reason phrases for the status line; a code not listed here gets an empty phrase.
         */
        private val REASONS = mapOf(
            100 to "Continue", 200 to "OK", 201 to "Created", 204 to "No Content", 206 to "Partial Content",
            207 to "Multi-Status", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden",
            404 to "Not Found", 405 to "Method Not Allowed", 409 to "Conflict", 412 to "Precondition Failed",
            416 to "Range Not Satisfiable", 423 to "Locked", 500 to "Internal Server Error",
            501 to "Not Implemented", 503 to "Service Unavailable",
        )

        /** Adds `{path, device, fsType}` to [mounts] once per mount point that can be read. */
        fun apiMountsAddIfReadable(
            seen: MutableSet<String>, mounts: MutableList<Map<String, String>>,
            mountPoint: String, device: String, fsType: String,
        ) {
            // canRead is tested first, so an unreadable point is never marked seen. seen.add
            // returns false for a repeat, so a point mounted twice is listed once, with its first
            // device and type.
            if (File(mountPoint).canRead() && seen.add(mountPoint)) {
                mounts.add(linkedMapOf("path" to mountPoint, "device" to device, "fsType" to fsType))
            }
        }

        /**
         * A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
         * For example, 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
         */
        private fun httpDate(ms: Long): String =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(ms))

        /**
         * & is replaced first so the entities added afterwards are not escaped a second time.
         */
        private fun xmlEscape(s: String) =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    /**
     * Canonical, with .. and symlinks already folded, so resolve can compare canonical paths by
     * prefix.
     */
    private val root: File = rootDir.canonicalFile
    /**
     * Every response byte goes through this buffer and nothing reaches the client until it is
     * flushed.
     */
    private val out = BufferedOutputStream(socket.getOutputStream())
    private val gson = Gson()
    /**
     * Set at the start of handle; every other method reads it, so none may run before parsing.
     */
    private lateinit var req: HttpRequest

    /** The signed-in user, or null when sign-in is off (then every right is granted). */
    private var user: User? = null

    fun handle() {
        // An unparseable request returns without writing any response.
        req = HttpRequest.parse(BufferedInputStream(socket.getInputStream())) ?: return
        if (settings.requireAuth) {
            // A missing header and a failed check both leave user null, which here means 401. When
            // sign-in is off, null instead grants every right.
            user = req.header("Authorization")?.let(userManager::authenticateBasic)
            if (user == null) {
                send(401, mapOf("WWW-Authenticate" to "Basic realm=\"WebDAV\""))
                // Flushed here because this early return skips the flush at the end.
                return out.flush()
            }
        }
        try {
            // Any exception from a route becomes a 500 carrying its message as plain text.
            route()
        } catch (e: Exception) {
            send(500, text = e.message ?: e.toString())
        }
        out.flush()
    }

    /**
     * With sign-in off, user is null and every check passes; otherwise the user's own right
     * decides.
     */
    private fun can(right: (User) -> Boolean) = user?.let(right) ?: true

    private fun route() {
        val path = req.path
        // Checked before resolving, so anything below a root folder named api is answered by the
        // API routes, not WebDAV.
        if (path.startsWith("/api/")) return api(path.removePrefix("/api/"))
        // A path leaving the root, such as "/../x", gets 403 before any method runs.
        val file = resolve(path) ?: return send(403)
        // LOCK and UNLOCK count as writes, so a user without write rights cannot hold locks.
        val write = req.method in setOf("PUT", "DELETE", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK")
        // GET and HEAD need canRead only for files, because a folder GET returns the browser page,
        // not file data.
        when {
            write && !can(User::canWrite) -> return send(403)
            req.method == "PROPFIND" && !can(User::canList) -> return send(403)
            (req.method == "GET" || req.method == "HEAD") && file.isFile && !can(User::canRead) -> return send(403)
        }
        when (req.method) {
            "OPTIONS" -> send(200, mapOf(
                "DAV" to "1, 2", "MS-Author-Via" to "DAV",
                "Allow" to "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, MKCOL, COPY, MOVE, LOCK, UNLOCK",
            ))
            "GET", "HEAD" -> get(file)
            "PROPFIND" -> propfind(file)
            "PUT" -> put(file)
            "DELETE" -> delete(file)
            "MKCOL" -> mkcol(file)
            "COPY", "MOVE" -> copyOrMove(file, req.method == "MOVE")
            "LOCK" -> lock(file)
            "UNLOCK" -> unlock(file)
            else -> send(501)
        }
    }

    // ── Paths ────────────────────────────────────────────────────────────────

    /** The file for a request path, or null when it would lie outside the root. */
    private fun resolve(path: String): File? {
        // Canonical form folds .. and symlinks, so "/a/../../x" lands outside root and fails the
        // prefix test below.
        val f = File(root, path).canonicalFile
        // Adding the separator keeps a sibling such as "/data/root2" from passing as inside
        // "/data/root".
        return if (f == root || f.path.startsWith(root.path + File.separator)) f else null
    }

    /** Path of [f] below the root, "/" for the root itself. */
    private fun rel(f: File) = "/" + f.relativeTo(root).invariantSeparatorsPath

    /**
     * Each segment passes through EncodedPathMapper on its own, so the slashes between segments
     * stay as written. Folders other than the root get a trailing slash.
     */
    private fun href(f: File): String =
        rel(f).split('/').joinToString("/") { EncodedPathMapper(it) } +
            if (f.isDirectory && f != root) "/" else ""

    /**
     * Guessed from the file name only; unknown names fall back to a generic binary type.
     */
    private fun mime(name: String) = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    // ── WebDAV ───────────────────────────────────────────────────────────────

    private fun get(file: File) {
        // HEAD sends the same headers and Content-Length as GET but no body.
        val body = req.method == "GET"
        when {
            file.isDirectory -> {
                // Every folder GET serves the browser page, not a listing; a missing index.html
                // gives 404.
                val page = assetsProvider.readWebAsset("index.html") ?: return send(404)
                send(200, type = assetsProvider.webAssetMimeType("index.html"), length = page.size.toLong(),
                    body = if (body) { os -> os.write(page) } else null)
            }
            // The file's time goes into Last-Modified, and GetResponseCopier streams the body only
            // for GET.
            file.isFile -> send(200, mapOf("Last-Modified" to httpDate(file.lastModified()), "Accept-Ranges" to "bytes"),
                type = mime(file.name), length = file.length(), body = if (body) GetResponseCopier(file) else null)
            else -> send(404)
        }
    }

    private fun propfind(file: File) {
        if (!file.exists()) return send(404)
        val entries = mutableListOf(file)
        // Any Depth other than "0", including a missing header or "infinity", lists one level of
        // children; deeper levels are never walked.
        if (file.isDirectory && req.header("Depth") != "0") {
            // listFiles gives null for an unreadable folder, which orEmpty turns into no children;
            // sorting by name keeps the order stable.
            entries += file.listFiles().orEmpty().sortedBy { it.name }
        }
        val xml = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n")
            for (f in entries) {
                append("<D:response><D:href>").append(xmlEscape(href(f))).append("</D:href><D:propstat><D:prop>")
                // The root gets an empty display name.
                append("<D:displayname>").append(xmlEscape(if (f == root) "" else f.name)).append("</D:displayname>")
                if (f.isDirectory) {
                    append("<D:resourcetype><D:collection/></D:resourcetype>")
                } else {
                    // Folders carry no length or type; files report both.
                    append("<D:resourcetype/><D:getcontentlength>").append(f.length()).append("</D:getcontentlength>")
                    append("<D:getcontenttype>").append(xmlEscape(mime(f.name))).append("</D:getcontenttype>")
                }
                append("<D:getlastmodified>").append(httpDate(f.lastModified())).append("</D:getlastmodified>")
                append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n")
            }
            append("</D:multistatus>\n")
        }
        sendText(207, xml, XML)
    }

    private fun put(file: File) {
        // A PUT onto a folder is 405. A missing parent gives 409, so PUT never creates folders.
        if (file.isDirectory) return send(405)
        if (file.parentFile?.isDirectory != true) return send(409)
        if (isLocked(file)) return send(423)
        val existed = file.exists()
        // A missing Expect header is null, which equals treats as no match. Otherwise 100 Continue
        // is sent at once so the client sends the body, and the final status follows after the
        // body is stored.
        if (req.header("Expect").equals("100-continue", ignoreCase = true)) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()); out.flush()
        }
        // Opening the stream empties any old content before the body is read.
        FileOutputStream(file).use { req.streamBodyTo(it) }
        // 204 when a file was replaced and 201 when it is new, by the check made before writing.
        send(if (existed) 204 else 201)
    }

    private fun delete(file: File) {
        if (!file.exists()) return send(404)
        // The root itself can never be deleted.
        if (file == root) return send(403)
        if (isLocked(file)) return send(423)
        if (!file.deleteRecursively()) return send(500)
        // Removes locks on this path and on everything below it.
        dropLocks(file)
        send(204)
    }

    private fun mkcol(file: File) {
        // 405 when a file or folder already has this name.
        if (file.exists()) return send(405)
        if (file.parentFile?.isDirectory != true) return send(409)
        if (isLocked(file)) return send(423)
        // mkdir makes one level only; the parent was checked above.
        send(if (file.mkdir()) 201 else 500)
    }

    private fun copyOrMove(src: File, move: Boolean) {
        if (!src.exists()) return send(404)
        // Only the path of the Destination URI is used, so host and port are ignored. getPath
        // decodes escapes, so "/a%20b" becomes "/a b", and an unparseable URI gives 400.
        val destPath = req.header("Destination")?.let {
            runCatching { URI(it).path }.getOrNull()
        } ?: return send(400)
        val dest = resolve(destPath) ?: return send(403)
        // Copying onto itself, replacing the root and moving the root are all refused.
        if (dest == src || dest == root || (move && src == root)) return send(403)
        if (dest.parentFile?.isDirectory != true) return send(409)
        val existed = dest.exists()
        // "Overwrite: F" forbids replacing; a missing header or T allows it.
        if (existed && req.header("Overwrite").equals("F", ignoreCase = true)) return send(412)
        if (isLocked(dest) || (move && isLocked(src))) return send(423)
        // The old destination is removed first, so a folder copy replaces it rather than merging
        // into it.
        if (existed) dest.deleteRecursively()
        if (move) {
            // renameTo can fail, for example across file systems; the fallback copies and then
            // deletes the source.
            if (!src.renameTo(dest)) { src.copyRecursively(dest, true); src.deleteRecursively() }
            // Locks on the old path are dropped, and the new path starts unlocked.
            dropLocks(src)
        } else {
            src.copyRecursively(dest, true)
        }
        send(if (existed) 204 else 201)
    }

    // ── Locks ────────────────────────────────────────────────────────────────

    /** Live locks on [file] or on a folder above it. */
    private fun locksOn(file: File): List<LockInfo> {
        val now = System.currentTimeMillis()
        // Expired locks are purged from the shared map on every lookup.
        locks.values.removeIf { it.expiresAt < now }
        val p = rel(file)
        // A lock on a folder covers everything under it, matching the infinite depth sent in LOCK
        // answers.
        return locks.values.filter { isUnder(p, it.path) }
    }

    /** True when [path] is [dir] itself or lies below it. */
    private fun isUnder(path: String, dir: String) = path == dir || path.startsWith(dir.trimEnd('/') + "/")

    /** True when a lock covers [file] and its token is not in the If header. */
    private fun isLocked(file: File): Boolean {
        val ifHeader = req.header("If") ?: ""
        // A plain substring test: an If header passes if it contains the token text anywhere. With
        // no If header, any live covering lock blocks.
        return locksOn(file).any { !ifHeader.contains(it.token) }
    }

    private fun dropLocks(file: File) {
        val p = rel(file)
        // Keys are lock paths, so every lock at or below p goes, whether expired or not.
        locks.keys.removeIf { isUnder(it, p) }
    }

    private fun lock(file: File) {
        val p = rel(file)
        // "Second-600" gives 600. "Infinite", a missing header or anything that does not parse
        // gives 3600 seconds.
        val seconds = req.header("Timeout")?.substringAfter("Second-", "")?.toLongOrNull() ?: 3600L
        val held = locksOn(file)
        val token = req.header("If")
        // The request refreshes a lock only if its If header holds the token of one of the
        // covering locks; any other covering lock means 423.
        val existing = held.firstOrNull { token != null && token.contains(it.token) }
        if (existing == null && held.isNotEmpty()) return send(423)
        if (file.parentFile?.isDirectory != true && file != root) return send(409)
        // LOCK on a missing name creates an empty file and answers 201; an existing file answers
        // 200.
        val created = !file.exists() && file.createNewFile()
        // A refresh keeps the token, path and owner and only gets a new expiry. A new lock's owner
        // is the user name, or empty when sign-in is off.
        val info = (existing ?: LockInfo("opaquelocktoken:" + UUID.randomUUID(), p, user?.username ?: "", 0))
            .copy(expiresAt = System.currentTimeMillis() + seconds * 1000)
        // Keyed by the lock's own path, so a refreshed folder lock stays under the folder and each
        // path holds at most one lock.
        locks[info.path] = info
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>" +
            "<D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope><D:depth>infinity</D:depth>" +
            "<D:owner>${xmlEscape(info.owner)}</D:owner><D:timeout>Second-$seconds</D:timeout>" +
            "<D:locktoken><D:href>${info.token}</D:href></D:locktoken>" +
            "<D:lockroot><D:href>${xmlEscape(href(file))}</D:href></D:lockroot>" +
            "</D:activelock></D:lockdiscovery></D:prop>\n"
        sendText(if (created) 201 else 200, xml, XML, mapOf("Lock-Token" to "<${info.token}>"))
    }

    private fun unlock(file: File) {
        // Accepts the token with or without angle brackets; a missing header gives 400.
        val token = req.header("Lock-Token")?.trim()?.removePrefix("<")?.removeSuffix(">") ?: return send(400)
        val p = rel(file)
        // Only a lock taken on exactly this path can be removed here, so a token of a folder lock
        // above gives 409.
        if (locks[p]?.token != token) return send(409)
        locks.remove(p)
        send(204)
    }

    // ── API ──────────────────────────────────────────────────────────────────

    private fun api(route: String) {
        // Worked out once; true for everyone when sign-in is off.
        val isAdmin = can(User::isAdmin)
        when {
            route == "list" && req.method == "GET" -> {
                if (!can(User::canList)) return send(403)
                // Without a path, the root is listed.
                val dir = resolve(req.queryParam("path") ?: "/") ?: return send(403)
                if (!dir.isDirectory) return json(404, mapOf("error" to "not a folder"))
                // Each entry maps name, type, size and modified time, ordered by EntryTypeKey and
                // then EntryNameKey.
                val entries = dir.listFiles().orEmpty().map {
                    linkedMapOf<String, Any?>(
                        "name" to it.name, "type" to if (it.isDirectory) "dir" else "file",
                        "size" to it.length(), "modified" to it.lastModified(),
                    )
                }.sortedWith(compareBy(EntryTypeKey, EntryNameKey))
                json(200, linkedMapOf("path" to rel(dir), "entries" to entries))
            }
            route == "download" && req.method == "GET" -> {
                if (!can(User::canRead)) return send(403)
                // A missing path resolves to the root, a folder, which then gets 404.
                val file = resolve(req.queryParam("path") ?: "") ?: return send(403)
                if (!file.isFile) return send(404)
                download(file)
            }
            route == "mounts" && req.method == "GET" -> {
                if (!isAdmin) return send(403)
                val seen = mutableSetOf<String>()
                val mounts = mutableListOf<Map<String, String>>()
                // Each line goes to MountsLineHandler; a read error keeps whatever was gathered so
                // far, possibly nothing.
                runCatching { File("/proc/mounts").forEachLine(action = MountsLineHandler(seen, mounts)) }
                json(200, mapOf("mounts" to mounts))
            }
            route == "install" && req.method == "POST" -> {
                if (!isAdmin) return send(403)
                // 503 when the server was built without an installer.
                val installer = apkInstaller ?: return send(503)
                val file = resolve(req.queryParam("path") ?: "") ?: return send(403)
                if (!file.isFile) return send(404)
                // The extension is compared in lower case, so "APK" and "apk" match alike.
                if (file.extension.lowercase() !in ApkInstaller.EXTENSIONS) {
                    return json(400, mapOf("error" to "not a package file: ${file.name}"))
                }
                // Success answers with the session id at once, and the outcome is read later
                // through the GET install route.
                installer.install(file).fold(
                    { json(200, mapOf("sessionId" to it)) },
                    { json(500, mapOf("error" to (it.message ?: it.toString()))) },
                )
            }
            route == "install" && req.method == "GET" -> {
                if (!isAdmin) return send(403)
                val installer = apkInstaller ?: return send(503)
                // A missing or non-numeric id gives 400.
                val id = req.queryParam("id")?.toIntOrNull() ?: return send(400)
                json(200, mapOf("status" to installer.status(id)))
            }
            else -> send(404)
        }
    }

    /** The whole file (200), or one byte range of it (206; 416 when it cannot be met). */
    private fun download(file: File) {
        val size = file.length()
        val headers = mapOf(
            "Accept-Ranges" to "bytes",
            "Content-Disposition" to "attachment; filename=\"${file.name.replace("\"", "")}\"",
        )
        // Without a Range header, the whole file goes out with 200.
        val range = req.header("Range") ?: return send(200, headers, mime(file.name), size, ApiDownloadCopier(file))
        // Only a single range matches, so a list such as "bytes=0-1,5-6" fails and gets 416.
        val m = Regex("""bytes=(\d*)-(\d*)""").matchEntire(range.trim())
        val a = m?.groupValues?.get(1)?.toLongOrNull()
        val b = m?.groupValues?.get(2)?.toLongOrNull()
        // For size 1000: "bytes=100-" gives 100..999, "bytes=100-5000" is clamped to 100..999,
        // "bytes=-200" gives 800..999, "bytes=-2000" gives 0..999, and "bytes=-0" or "bytes=-"
        // give 416.
        val (start, end) = when {
            a != null -> a to minOf(b ?: (size - 1), size - 1)
            b != null && b > 0 -> maxOf(size - b, 0) to size - 1
            else -> -1L to -1L
        }
        // An empty file always gives 416 here, since start is at least 0, which equals its size.
        if (start < 0 || start >= size || end < start) {
            return send(416, headers + ("Content-Range" to "bytes */$size"))
        }
        // Bounds are inclusive, so 100..999 sends 900 bytes.
        val length = end - start + 1
        send(206, headers + ("Content-Range" to "bytes $start-$end/$size"), mime(file.name), length,
            ApiDownloadWriter(file, start, length))
    }

    // ── Responses ────────────────────────────────────────────────────────────

    private fun json(code: Int, value: Any) = sendText(code, gson.toJson(value), JSON)

    private fun sendText(code: Int, text: String, type: String, headers: Map<String, String> = emptyMap()) {
        // Content-Length counts UTF-8 bytes, not characters, so "é" counts 2.
        val bytes = text.toByteArray(Charsets.UTF_8)
        send(code, headers, type, bytes.size.toLong()) { it.write(bytes) }
    }

    /**
     * The required text argument, passed by name, selects this overload over the general send.
     */
    private fun send(code: Int, headers: Map<String, String> = emptyMap(), text: String) =
        sendText(code, text, "text/plain; charset=utf-8", headers)

    /** Writes the status line, the headers and, unless [body] is null, the body. */
    private fun send(
        code: Int,
        headers: Map<String, String> = emptyMap(),
        type: String? = null,
        length: Long = 0,
        body: ((OutputStream) -> Unit)? = null,
    ) {
        val head = StringBuilder("HTTP/1.1 $code ${REASONS[code] ?: ""}\r\n")
        for ((k, v) in headers) head.append(k).append(": ").append(v).append("\r\n")
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n")
        // Written for every response: 0 with no body, and the full size for HEAD even though no
        // body follows.
        head.append("Content-Length: ").append(length).append("\r\n")
        head.append("Connection: close\r\n\r\n")
        out.write(head.toString().toByteArray(Charsets.UTF_8))
        // The body goes into the same buffer and leaves when handle flushes.
        body?.invoke(out)
    }
}
