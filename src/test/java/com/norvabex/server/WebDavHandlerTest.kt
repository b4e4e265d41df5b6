package com.norvabex.server

import com.norvabex.TestServer
import com.norvabex.TestServer.app
import com.norvabex.TestServer.http
import com.norvabex.auth.User
import com.norvabex.auth.UserManager
import com.norvabex.settings.AppSettings
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebDavHandlerTest {

    /** Runs [block] against the server that the service starts with the app's settings. */
    private fun serving(setup: AppSettings.() -> Unit = {}, block: (File) -> Unit) {
        TestServer.configure().setup()
        val service = TestServer.start()
        try { block(TestServer.root.canonicalFile) } finally { service.destroy() }
    }

    private fun dest(path: String) = mapOf("Destination" to "http://127.0.0.1/$path")

    @Test
    fun webDavRoundTrip() = serving { root ->
        assertEquals(201, http("PUT", "/a%20b.txt", "hello".toByteArray()).code)
        assertEquals(204, http("PUT", "/a%20b.txt", "hello!".toByteArray()).code)
        assertEquals(201, http("PUT", "/a+b.txt", "plus".toByteArray()).code)
        assertEquals("plus", File(root, "a+b.txt").readText())
        assertEquals(409, http("PUT", "/none/x.txt", "x".toByteArray()).code)
        assertEquals(201, http("MKCOL", "/dir").code)
        assertEquals(405, http("MKCOL", "/dir").code)
        val list = http("PROPFIND", "/", headers = mapOf("Depth" to "1"))
        assertEquals(207, list.code)
        assertTrue(list.text, list.text.contains("<D:href>/a%20b.txt</D:href>"))
        assertTrue(list.text, list.text.contains("<D:href>/dir/</D:href><D:propstat><D:prop><D:displayname>dir"))
        assertTrue(list.text, list.text.contains("<D:getcontentlength>6</D:getcontentlength>"))
        assertFalse(http("PROPFIND", "/", headers = mapOf("Depth" to "0")).text.contains("a%20b.txt"))
        assertEquals("hello!", http("GET", "/a%20b.txt").text)

        assertEquals(201, http("COPY", "/a%20b.txt", headers = dest("dir/c.txt")).code)
        assertEquals(412, http("COPY", "/a%20b.txt", headers = dest("dir/c.txt") + ("Overwrite" to "F")).code)
        assertEquals(201, http("MOVE", "/a+b.txt", headers = dest("dir/e+f.txt")).code)
        assertEquals("plus", File(root, "dir/e+f.txt").readText())
        assertEquals(201, http("MOVE", "/dir/c.txt", headers = dest("d.txt")).code)
        assertEquals("hello!", File(root, "d.txt").readText())
        assertFalse(File(root, "dir/c.txt").exists())
        assertEquals(204, http("DELETE", "/dir").code)
        assertEquals(404, http("GET", "/dir/c.txt").code)

        val lock = http("LOCK", "/d.txt", "<D:lockinfo xmlns:D=\"DAV:\"/>".toByteArray())
        assertEquals(200, lock.code)
        val token = lock.header("Lock-Token")!!
        assertEquals(423, http("PUT", "/d.txt", "x".toByteArray()).code)
        assertEquals(204, http("PUT", "/d.txt", "x".toByteArray(), mapOf("If" to "($token)")).code)
        assertEquals(204, http("UNLOCK", "/d.txt", headers = mapOf("Lock-Token" to token)).code)
        assertEquals(204, http("PUT", "/d.txt", "y".toByteArray()).code)

        assertEquals(403, http("GET", "/../etc/passwd").code)
        assertEquals(403, http("COPY", "/d.txt", headers = dest("%2e%2e/escaped.txt")).code)
    }

    @Test
    fun signInAndRights() = serving { _ ->
        val users = UserManager(app)
        users.addUser(User("guest", users.hashPassword("pw"), canRead = false, canWrite = false))
        File(TestServer.root, "f.txt").writeText("f")
        val none = http("GET", "/f.txt", auth = null)
        assertEquals(401, none.code)
        assertTrue(none.header("WWW-Authenticate")!!.startsWith("Basic"))
        assertEquals(401, http("GET", "/f.txt", auth = "admin:wrong").code)
        assertEquals(403, http("GET", "/f.txt", auth = "guest:pw").code)
        assertEquals(403, http("PUT", "/g.txt", "g".toByteArray(), auth = "guest:pw").code)
        assertEquals(207, http("PROPFIND", "/", headers = mapOf("Depth" to "0"), auth = "guest:pw").code)

        AppSettings(app).requireAuth = false
        assertEquals(201, http("PUT", "/g.txt", "g".toByteArray(), auth = null).code)
    }

    @Test
    fun httpsWithUseSsl() = serving({ useSSL = true }) { _ ->
        assertEquals(207, http("PROPFIND", "/", headers = mapOf("Depth" to "0"), ssl = true).code)
    }

    @Test
    fun apiListOrderAndRight() = serving { root ->
        listOf("b.txt", "A.txt").forEach { File(root, it).writeText(it) }
        listOf("Zdir", "adir").forEach { File(root, it).mkdir() }
        val list = http("GET", "/api/list?path=%2F")
        assertEquals(200, list.code)
        assertEquals(listOf("adir", "Zdir", "A.txt", "b.txt"), Regex("\"name\":\"([^\"]+)\"").findAll(list.text).map { it.groupValues[1] }.toList())
        assertTrue(list.text, list.text.contains("{\"name\":\"A.txt\",\"type\":\"file\",\"size\":5,\"modified\":"))
        val users = UserManager(app)
        users.addUser(User("nolist", users.hashPassword("pw"), canList = false))
        assertEquals(403, http("GET", "/api/list?path=/", auth = "nolist:pw").code)
        assertEquals(403, http("GET", "/api/mounts", auth = "nolist:pw").code)
        assertTrue(http("GET", "/api/mounts").text.startsWith("{\"mounts\":["))
    }

    @Test
    fun apiDownloadRanges() = serving { root ->
        File(root, "n.txt").writeText("0123456789")
        assertEquals("0123456789", http("GET", "/api/download?path=/n.txt").text)
        val part = http("GET", "/api/download?path=/n.txt", headers = mapOf("Range" to "bytes=2-5"))
        assertEquals(206, part.code)
        assertEquals("2345", part.text)
        assertEquals("bytes 2-5/10", part.header("Content-Range"))
        assertEquals("789", http("GET", "/api/download?path=/n.txt", headers = mapOf("Range" to "bytes=-3")).text)
        assertEquals("89", http("GET", "/api/download?path=/n.txt", headers = mapOf("Range" to "bytes=8-")).text)
        val past = http("GET", "/api/download?path=/n.txt", headers = mapOf("Range" to "bytes=10-"))
        assertEquals(416, past.code)
        assertEquals("bytes */10", past.header("Content-Range"))
    }

    @Test
    fun mountsKeepReadableStorageOnce() {
        val made = !File("/storage").exists()
        val usb = File("/storage/test-usb-" + System.nanoTime()).apply { assertTrue(mkdirs()) }
        try {
            File(usb, "deeper").mkdir()
            val mounts = mutableListOf<Map<String, String>>()
            val handler = MountsLineHandler(mutableSetOf(), mounts)
            listOf(
                "/dev/sdb1 $usb vfat rw 0 0", "/dev/sdb1 $usb vfat rw 0 0", "/dev/sdb2 $usb/deeper vfat rw 0 0",
                "proc /proc proc rw 0 0", "/dev/fuse /storage/emulated/0/missing fuse rw 0 0", "short line",
            ).forEach(handler)
            assertEquals(listOf(mapOf("path" to usb.path, "device" to "/dev/sdb1", "fsType" to "vfat")), mounts)
        } finally {
            usb.deleteRecursively()
            if (made) File("/storage").delete()
        }
    }

    @Test
    fun apkInstallGoesFromPendingToSuccess() = serving { root ->
        File(root, "app.apk").writeBytes(ByteArray(64) { it.toByte() })
        File(root, "notes.txt").writeText("not a package")
        val started = http("POST", "/api/install?path=/app.apk")
        assertEquals(200, started.code)
        val id = Regex("\"sessionId\":(\\d+)").find(started.text)!!.groupValues[1].toInt()
        assertEquals("{\"status\":\"pending\"}", http("GET", "/api/install?id=$id").text)
        shadowOf(app.packageManager.packageInstaller).setSessionSucceeds(id)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("{\"status\":\"success\"}", http("GET", "/api/install?id=$id").text)
        assertEquals(400, http("POST", "/api/install?path=/notes.txt").code)
    }

    @Test
    fun folderGetAnswersThePage() = serving { _ ->
        val page = http("GET", "/")
        assertEquals(200, page.code)
        assertTrue(page.header("Content-Type")!!.startsWith("text/html"))
        assertTrue(page.text.contains("/api/list?path="))
    }
}
