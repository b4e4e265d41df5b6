/*
 * Runs the server inside a foreground service driven by start and stop intents. A start posts the
 * ongoing notification, then builds a WebDavServer from fresh settings, the user store, the SSL
 * manager, bundled web assets and a package installer, and starts it. A failed start is broadcast
 * with its message and the service stops itself. A stop intent or destruction stops the server,
 * clears serverRunning and broadcasts. A start while a server runs only broadcasts the state
 * again.
 */
package com.norvabex.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norvabex.R
import com.norvabex.auth.UserManager
import com.norvabex.server.AssetsProvider
import com.norvabex.server.PackageApkInstaller
import com.norvabex.server.WebDavServer
import com.norvabex.settings.AppSettings
import com.norvabex.ssl.SslManager
import com.norvabex.ui.MainActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLConnection

/**
 * Foreground service that owns the [WebDavServer]. Every change of state is broadcast locally as
 * [ACTION_STATE_CHANGED] with the extras "running" and, after a failed start, "error".
 */
class WebDavService : Service() {

    companion object {
        const val ACTION_STATE_CHANGED = "com.norvabex.STATE_CHANGED"
        private const val ACTION_START = "com.norvabex.action.START"
        private const val ACTION_STOP = "com.norvabex.action.STOP"
        private const val CHANNEL_ID = "server"
        private const val NOTIFICATION_ID = 1

        /** True while a server started by this service is listening. */
        @Volatile
        var serverRunning = false
            private set

        fun startIntent(ctx: Context) = Intent(ctx, WebDavService::class.java).setAction(ACTION_START)

        fun stopIntent(ctx: Context) = Intent(ctx, WebDavService::class.java).setAction(ACTION_STOP)

        /** (interface name, IPv4 address) of every interface that is up, loopback left out. */
        fun allDeviceIps(): List<Pair<String, String>> = runCatching {
            // Only IPv4 addresses are kept, and an interface with several gives several pairs. Any
            // error while listing yields an empty list.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { ni ->
                    ni.inetAddresses.toList().filterIsInstance<Inet4Address>()
                        .map { ni.name to it.hostAddress!! }
                }
        }.getOrDefault(emptyList())
    }

    /**
     * Set only after a successful start and cleared on stop, so repeated stops do nothing.
     */
    private var server: WebDavServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent whose action is not STOP, including one with no action, starts the server.
        if (intent?.action == ACTION_STOP) {
            stopServer()
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
        } else {
            startServer()
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopServer()
        super.onDestroy()
    }

    private fun startServer() {
        val settings = AppSettings(this)
        // Goes to the foreground before anything else, so this holds even when the start fails or
        // a server already runs.
        startForeground(NOTIFICATION_ID, notification(settings.port))
        // A second start keeps the existing server and only reports the state again.
        if (server != null) return broadcast(null)
        val srv = WebDavServer(
            settings, UserManager(this), SslManager(this), WebAssets(assets), PackageApkInstaller(this)
        )
        // A failed start leaves server null and serverRunning false.
        val result = srv.start()
        if (result.isSuccess) {
            server = srv
            serverRunning = true
            broadcast(null)
        } else {
            // The failure message goes into the broadcast, and "running" stays false.
            broadcast(getString(R.string.error_start_failed, result.exceptionOrNull()?.message))
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
        }
    }

    private fun stopServer() {
        val srv = server ?: return
        srv.stop()
        server = null
        serverRunning = false
        broadcast(null)
    }

    private fun broadcast(error: String?) {
        val intent = Intent(ACTION_STATE_CHANGED).putExtra("running", serverRunning)
        if (error != null) intent.putExtra("error", error)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun notification(port: Int): Notification {
        // Creating a channel whose id already exists does not add a second one, so this runs on
        // every start.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notif_channel)).build()
        )
        // Immutable, as API 31 requires a stated mutability; tapping the notification opens
        // MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_status_on)
            .setContentTitle(getString(R.string.status_running))
            .setContentText(getString(R.string.notif_running, port))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /** The browser page and its files, read from assets/web/. */
    private class WebAssets(private val assets: AssetManager) : AssetsProvider {
        /**
         * Any missing or unreadable asset gives null, which the handler's folder GET turns into
         * 404.
         */
        override fun readWebAsset(path: String): ByteArray? =
            runCatching { assets.open("web/$path").use { it.readBytes() } }.getOrNull()

        override fun webAssetMimeType(path: String): String =
            URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
    }
}
