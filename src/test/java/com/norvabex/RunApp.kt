package com.norvabex

import android.os.Looper
import android.widget.TextView
import com.norvabex.TestServer.app
import com.norvabex.settings.AppSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The app's start here (see README), not part of `mvn test`: `mvn -q test -Dtest=RunApp`, with the
 * optional settings -Dport, -Droot and -Dseconds. Taps Start on the main screen, runs the service
 * intent that the tap sent, prints what the screen shows, and serves until the time passes or Enter
 * is pressed.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val settings = AppSettings(app)
        System.getProperty("port")?.let { settings.port = it.toInt() }
        System.getProperty("root")?.let { settings.serverRootPath = it }
        val until = System.currentTimeMillis() + (System.getProperty("seconds")?.toLong() ?: 300L) * 1000
        val activity = TestServer.launchMain()
        activity.findViewById<TextView>(R.id.btnToggle).performClick()
        val service = TestServer.start(shadowOf(app).nextStartedService)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        println(activity.findViewById<TextView>(R.id.tvStatus).text)
        println(activity.findViewById<TextView>(R.id.tvUrl).text)
        println("Serving ${settings.serverRootPath}; press Enter to stop")
        val enter = AtomicBoolean(false)
        thread(isDaemon = true) {
            runCatching { File("/dev/tty").bufferedReader().readLine()?.let { enter.set(true) } }
        }
        while (!enter.get() && System.currentTimeMillis() < until) {
            looper.idle()
            Thread.sleep(100)
        }
        service.destroy()
    }
}
