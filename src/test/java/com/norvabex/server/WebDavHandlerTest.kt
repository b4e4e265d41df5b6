package com.norvabex.server

import com.norvabex.TestServer
import com.norvabex.TestServer.app
import com.norvabex.TestServer.http
import com.norvabex.auth.User
import com.norvabex.auth.UserManager
import com.norvabex.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
