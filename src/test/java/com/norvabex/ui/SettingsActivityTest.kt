package com.norvabex.ui

import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.norvabex.R
import com.norvabex.TestServer
import com.norvabex.TestServer.app
import com.norvabex.TestServer.http
import com.norvabex.auth.UserManager
import com.norvabex.settings.AppSettings
import com.norvabex.ssl.SslManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun portIsCheckedAndSavedSettingsServeTheNextStart() {
        val settings = AppSettings(app)
        val screen = open()
        val port = screen.findViewById<EditText>(R.id.etPort)
        val save = screen.findViewById<View>(R.id.btnSaveNetwork)
        for (bad in listOf("0", "70000", "")) {
            port.setText(bad)
            save.performClick()
            assertEquals(screen.getString(R.string.error_invalid_port), screen.findViewById<TextInputLayout>(R.id.tilPort).error)
            assertEquals(8080, settings.port)
        }
        val free = TestServer.freePort()
        val root = Files.createTempDirectory("root").toFile()
        File(root, "r.txt").writeText("served")
        port.setText("$free")
        screen.findViewById<AutoCompleteTextView>(R.id.etNetworkInterface).setText("Localhost only (127.0.0.1)", false)
        screen.findViewById<EditText>(R.id.etServerRoot).setText(root.path)
        save.performClick()
        assertNull(screen.findViewById<TextInputLayout>(R.id.tilPort).error)
        assertEquals(listOf(free, "127.0.0.1", root.path), listOf(settings.port, settings.networkInterface, settings.serverRootPath))
        val service = TestServer.start()
        try { assertEquals("served", http("GET", "/r.txt").text) } finally { service.destroy() }
    }

    @Test
    fun channelChangeResetsTheCheckAndSslEnablesRegenerate() {
        val settings = AppSettings(app).apply { lastUpdateCheckMs = 5L; lastSeenVersionCode = 9 }
        val screen = open()
        val channel = screen.findViewById<AutoCompleteTextView>(R.id.etUpdateChannel)
        channel.showDropDown()
        idle()
        channel.listSelection = 1
        channel.performCompletion()
        assertEquals(listOf("beta", 0L, 0), listOf(settings.updateChannel, settings.lastUpdateCheckMs, settings.lastSeenVersionCode))

        val regenerate = screen.findViewById<View>(R.id.btnRegenCert)
        assertFalse(regenerate.isEnabled)
        screen.findViewById<View>(R.id.switchSsl).performClick()
        assertTrue(settings.useSSL && regenerate.isEnabled)
        SslManager(app).getSSLServerSocketFactory()
        val before = File(app.filesDir, "server.bks").readBytes()
        regenerate.performClick()
        idle()
        confirm()
        assertFalse(before.contentEquals(File(app.filesDir, "server.bks").readBytes()))
    }

    @Test
    fun usersAddEditDelete() {
        TestServer.configure()
        val users = UserManager(app)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        var screen = controller.get()
        fun dialog() = (screen.supportFragmentManager.findFragmentByTag("user_edit") as DialogFragment).requireView()
        fun row(i: Int) = screen.findViewById<RecyclerView>(R.id.rvUsers).findViewHolderForAdapterPosition(i)!!.itemView
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

        screen.findViewById<View>(R.id.btnAddUser).performClick()
        idle()
        dialog().findViewById<View>(R.id.btnSave).performClick()
        assertEquals(screen.getString(R.string.error_empty_username), dialog().findViewById<TextInputLayout>(R.id.tilUsername).error)
        dialog().findViewById<EditText>(R.id.etUsername).setText("bob")
        dialog().findViewById<View>(R.id.btnSave).performClick()
        assertEquals(screen.getString(R.string.error_empty_password), dialog().findViewById<TextInputLayout>(R.id.tilPassword).error)
        assertEquals(1, users.getUsers().size)
        dialog().findViewById<EditText>(R.id.etPassword).setText("pw")
        dialog().findViewById<View>(R.id.switchWrite).performClick()
        dialog().findViewById<View>(R.id.btnSave).performClick()
        idle()
        assertEquals(listOf("bob", "User", "R/L"), listOf(R.id.tvUsername, R.id.tvRole, R.id.tvPerms).map { text(row(1), it) })
        val service = TestServer.start()
        try {
            assertEquals(207, http("PROPFIND", "/", headers = mapOf("Depth" to "0"), auth = "bob:pw").code)
        } finally {
            service.destroy()
        }

        val hash = users.getUsers()[1].passwordHash
        row(1).findViewById<View>(R.id.btnEdit).performClick()
        idle()
        screen = controller.recreate().get() // rotated while the dialog is open
        dialog().findViewById<View>(R.id.switchAdmin).performClick()
        dialog().findViewById<View>(R.id.btnSave).performClick()
        idle()
        assertEquals("Admin", text(row(1), R.id.tvRole))
        assertEquals(hash, users.getUsers()[1].passwordHash)

        row(1).findViewById<View>(R.id.btnDelete).performClick()
        idle()
        assertEquals(2, users.getUsers().size)
        confirm()
        assertEquals(listOf("admin"), users.getUsers().map { it.username })
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.rvUsers).adapter!!.itemCount)
    }
}
