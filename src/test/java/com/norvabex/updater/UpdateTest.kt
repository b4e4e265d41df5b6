package com.norvabex.updater

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.norvabex.R
import com.norvabex.TestServer
import com.norvabex.TestServer.app
import com.norvabex.TestServer.waitFor
import com.norvabex.settings.AppSettings
import com.norvabex.ui.AboutActivity
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket

/** Runs against the update server stand-in (stubs/update-server), started here on port 443. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        private lateinit var standIn: Process

        @BeforeClass @JvmStatic
        fun startStandIn() {
            standIn = ProcessBuilder("bash", "stubs/update-server/serve.sh").redirectErrorStream(true)
                .redirectOutput(File("target/update-server/serve.log")).start()
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
                Thread.sleep(100)
            }
            throw AssertionError("the update server stand-in did not start")
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = standIn.destroy()

        /** Runs [block] with the stand-in paused (SIGSTOP), as on a slow network, then resumes it. */
        fun stalled(block: () -> Unit) {
            fun signal(name: String) = ProcessBuilder("kill", name, "${standIn.pid()}").start().waitFor()
            signal("-STOP")
            try { block() } finally { signal("-CONT") }
        }
    }

    private fun updateDialog(screen: FragmentActivity) =
        (screen.supportFragmentManager.findFragmentByTag("update") as DialogFragment?)?.dialog as AlertDialog?

    @Test
    fun checkReturnsTheChannelEntryOnlyWhenNewer() {
        assertEquals(
            UpdateInfo("stable", "1.1.0", 9, "2026-12-01", "10:30", "Faster folder listings.",
                "https://updates.example/swdav/app-universal.apk"),
            UpdateChecker.check("stable"),
        )
        assertNull(UpdateChecker.check("old"))
    }

    @Test
    fun launchShowsTheUpdateAndInstallHandsTheApkToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = TestServer.launchMain()
        val dialog = waitFor { updateDialog(activity) }
        assertEquals("Version 1.1.0 (9)", dialog.findViewById<TextView>(R.id.tvUpdateVersion)!!.text.toString())
        assertEquals("2026-12-01  10:30  [stable]", dialog.findViewById<TextView>(R.id.tvUpdateDate)!!.text.toString())
        stalled {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // Later: the download goes on
            shadowOf(Looper.getMainLooper()).idle()
        }
        val install = waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("content://com.norvabex.provider/apk_updates/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(File("stubs/update-server/swdav/app-universal.apk").readBytes(),
            File(app.cacheDir, "apk_updates/update.apk").readBytes())
    }

    @Test
    fun anUpdateFoundAfterTheScreenStoppedShowsWhenItReturns() {
        val settings = AppSettings(app).apply { updateChannel = "old" }
        val main = TestServer.mainScreen().setup()
        waitFor { settings.lastUpdateChannel.takeIf { it == "old" } }
        main.pause().stop() // to Settings, where the channel changes
        settings.apply { updateChannel = "stable"; lastUpdateCheckMs = 0L; lastSeenVersionCode = 0 }
        stalled { main.restart().resume().pause().stop() } // back, then straight to the home screen
        waitFor { main.get().supportFragmentManager.findFragmentByTag("update") }
        main.restart().resume()
        waitFor { updateDialog(main.get()) }

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup()
        val check = about.get().findViewById<View>(R.id.btnCheckUpdates)
        stalled { check.performClick(); about.pause().stop() }
        waitFor { check.takeIf { it.isEnabled } }
        about.restart().resume()
        waitFor { updateDialog(about.get()) }
    }

    @Test
    fun aboutRendersThePageAndCheckNowFindsNothingNewer() {
        AppSettings(app).updateChannel = "old"
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.0.0 (8), stable", about.findViewById<TextView>(R.id.tvVersion).text.toString())
        val page = about.findViewById<TextView>(R.id.tvAboutContent).text
        assertTrue(page.toString(), page.startsWith("About\n") && (page as Spanned).getSpans(0, 5, Any::class.java).isNotEmpty())
        about.findViewById<TextView>(R.id.btnCheckUpdates).performClick()
        assertEquals(about.getString(R.string.update_up_to_date), waitFor { ShadowToast.getTextOfLatestToast() })
    }
}
