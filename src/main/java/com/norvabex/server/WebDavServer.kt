/*
 * Binds a listening socket, either plain or made by the SSL manager's factory, to the configured
 * interface and port. It then runs an accept loop on a cached thread pool. Each accepted socket is
 * passed to another thread from the same pool, where a new WebDavHandler serves it and the socket
 * is closed afterwards. All handlers share the locks map. stop clears the running flag first and
 * then closes the socket, which unblocks accept and ends the loop.
 */
package com.norvabex.server

import android.util.Log
import com.norvabex.auth.UserManager
import com.norvabex.settings.AppSettings
import com.norvabex.ssl.SslManager
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLServerSocket

/**
 * WebDAV server accepting plain or SSL connections and handing each client
 * to a [WebDavHandler] on a worker thread.
 */
class WebDavServer(
    private val settings: AppSettings,
    private val userManager: UserManager,
    private val sslManager: SslManager,
    private val assetsProvider: AssetsProvider,
    private val apkInstaller: ApkInstaller? = null,
) {
    companion object {
        private const val TAG = "WebDavServer"
    }

    private var serverSocket: ServerSocket? = null
    private val running = AtomicBoolean(false)
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    // Active locks keyed by path
    val locks: ConcurrentHashMap<String, LockInfo> = ConcurrentHashMap()

    /**
     * A failure in bind or SSL setup is caught by runCatching and returned as a failed Result, and
     * running stays false.
     */
    fun start(): Result<Unit> = runCatching {
        val port = settings.port
        val useSSL = settings.useSSL

        val socket = if (useSSL) {
            val ssf = sslManager.getSSLServerSocketFactory()
            val sss = ssf.createServerSocket() as SSLServerSocket
            sss.reuseAddress = true
            sss.bind(InetSocketAddress(settings.networkInterface, port))
            sss
        } else {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(settings.networkInterface, port))
            }
        }
        serverSocket = socket

        running.set(true)
        executor.execute { acceptLoop(socket) }
        Log.i(TAG, "Server started on port $port (SSL=$useSSL)")
    }

    fun stop() {
        running.set(false)
        try { serverSocket?.close() } catch (_: IOException) {}
        serverSocket = null
        Log.i(TAG, "Server stopped")
    }

    fun isRunning(): Boolean = running.get()

    private fun acceptLoop(server: ServerSocket) {
        while (running.get()) {
            try {
                val client = server.accept()
                executor.execute { handleClient(client) }
            } catch (e: IOException) {
                // This logs only while running: after stop, the closed socket makes accept throw,
                // and that is the normal way out.
                if (running.get()) Log.e(TAG, "Accept error", e)
                break
            }
        }
    }

    private fun handleClient(socket: Socket) {
        try {
            // A read blocks for at most 30 seconds, so an idle client throws and frees its thread.
            socket.soTimeout = 30_000
            socket.use {
                WebDavHandler(
                    socket = socket,
                    rootDir = settings.serverRootDir,
                    userManager = userManager,
                    settings = settings,
                    locks = locks,
                    assetsProvider = assetsProvider,
                    apkInstaller = apkInstaller,
                ).handle()
            }
        } catch (e: Exception) {
            // A failure with one client is logged at debug level and dropped, so other connections
            // are not affected.
            Log.d(TAG, "Client connection error: ${e.message}")
        }
    }
}
