package com.norvabex.ui

import android.Manifest
import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import com.norvabex.R
import com.norvabex.TestServer
import com.norvabex.TestServer.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ConnectException
import java.net.ServerSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun toggleStartsAndStopsTheServer() {
        val settings = TestServer.configure()
        val activity = TestServer.launchMain()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        val urls = activity.findViewById<TextView>(R.id.tvUrl)

        activity.findViewById<TextView>(R.id.btnToggle).performClick()
        val service = TestServer.start(shadowOf(app).nextStartedService)
        try {
            idle()
            assertEquals(activity.getString(R.string.status_running), status.text.toString())
            assertTrue(urls.text.toString(), urls.text.contains(":${settings.port}"))
            assertEquals(200, TestServer.http("OPTIONS", "/").code)

            activity.findViewById<TextView>(R.id.btnToggle).performClick()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            idle()
            assertEquals(activity.getString(R.string.status_stopped), status.text.toString())
            assertEquals("", urls.text.toString())
            assertTrue(runCatching { TestServer.http("OPTIONS", "/") }.exceptionOrNull() is ConnectException)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun firstLaunchAsksForNotificationsAndAllFiles() {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED
        )
        val activity = TestServer.launchMain()
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.POST_NOTIFICATIONS))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun startOnATakenPortShowsTheError() {
        val settings = TestServer.configure()
        ServerSocket().use { taken ->
            taken.bind(InetSocketAddress("127.0.0.1", settings.port))
            val activity = TestServer.launchMain()
            activity.findViewById<TextView>(R.id.btnToggle).performClick()
            TestServer.start(shadowOf(app).nextStartedService).destroy()
            idle()
            assertEquals(activity.getString(R.string.status_stopped),
                activity.findViewById<TextView>(R.id.tvStatus).text.toString())
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Could not start"))
        }
    }

    @Test
    fun urlActionsOpenCopyAndShare() {
        TestServer.configure()
        val activity = TestServer.launchMain()
        val buttons = listOf(R.id.btnOpenBrowser, R.id.btnCopyUrl, R.id.btnShareUrl).map { activity.findViewById<View>(it) }
        assertTrue(buttons.none { it.isEnabled })
        activity.findViewById<View>(R.id.btnToggle).performClick()
        val service = TestServer.start(shadowOf(app).nextStartedService)
        try {
            idle()
            val urls = activity.findViewById<TextView>(R.id.tvUrl).text.toString()
            buttons[0].performClick()
            assertEquals(urls.lines().first(), shadowOf(activity).nextStartedActivity.dataString)
            buttons[1].performClick()
            assertEquals(urls, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
            buttons[2].performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(activity.getString(R.string.share_message_header) + "\n" + urls, share.getStringExtra(Intent.EXTRA_TEXT))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun menuOpensScreensAndChecksForUpdates() {
        val activity = TestServer.launchMain()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_check_updates)
        assertEquals(activity.getString(R.string.update_up_to_date), TestServer.waitFor { ShadowToast.getTextOfLatestToast() })
    }
}
