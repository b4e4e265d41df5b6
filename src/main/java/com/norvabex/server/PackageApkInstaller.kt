/*
 * Installs package files through the platform package installer and records each session's outcome
 * by id. install creates a full-install session and streams either a plain .apk as one entry or
 * every .apk inside a zip bundle as separate entries. It then marks the session "pending" and
 * commits it with a broadcast PendingIntent aimed at this package. The receiver, registered on the
 * application context when the object is built, turns each result broadcast into a status string,
 * and status reads it back, giving "unknown" for ids never stored. A result that needs user
 * confirmation opens the system's confirm screen and leaves the status pending.
 */
package com.norvabex.server

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * [ApkInstaller] on Android's [PackageInstaller]: an .apk is written whole into one session, and
 * every inner .apk of a bundle (apks, xapk, apkm: zip files) goes into the same session.
 */
class PackageApkInstaller(private val context: Context) : ApkInstaller {

    /**
     * Session id to "pending", "success" or "failure: …". It is written by install and by the
     * receiver and read by status, so it must allow access from more than one thread.
     */
    private val statuses = ConcurrentHashMap<Int, String>()
    /**
     * Prefixed with the package name so this app's result broadcasts carry their own action.
     */
    private val action = "${context.packageName}.INSTALL_RESULT"

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Gives -1 when the extra is absent, and the status is then stored under -1.
            val id = intent.getIntExtra(EXTRA_ID, -1)
            // The system always names the status; a result without one (Robolectric's host sends
            // its success so) counts as success.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
                // The system asks the user to confirm; the session stays pending until then.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The untyped getter is deprecated from API 33. If no confirm intent is
                    // present, onReceive returns and the entry stays "pending".
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                PackageInstaller.STATUS_SUCCESS -> statuses[id] = "success"
                else -> statuses[id] = "failure: " +
                    (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status")
            }
        }
    }

    init {
        // On the application, which outlives the service that creates this installer.
        val app = context.applicationContext
        val filter = IntentFilter(action)
        // From API 33 a runtime receiver must declare whether it is exported; not exported keeps
        // other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
    }

    override fun install(file: File): Result<Int> = runCatching {
        val installer = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL installs a complete app rather than adding splits to an installed one.
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(id).use { session ->
            if (file.extension.equals("apk", ignoreCase = true)) {
                file.inputStream().use { write(session, file.name, file.length(), it) }
            } else {
                // Entries are written under their bare file name, for example "splits/base.apk" as
                // "base.apk". A bundle with no .apk entries commits with nothing written.
                ZipFile(file).use { zip ->
                    zip.entries().asSequence()
                        .filter { !it.isDirectory && it.name.endsWith(".apk", ignoreCase = true) }
                        .forEach { e ->
                            zip.getInputStream(e).use { write(session, e.name.substringAfterLast('/'), e.size, it) }
                        }
                }
            }
            // Set before commit, so a quick result from the receiver is not overwritten by
            // "pending" afterwards.
            statuses[id] = "pending"
            val result = Intent(action).setPackage(context.packageName).putExtra(EXTRA_ID, id)
            // From API 31 a PendingIntent must state its mutability; it is mutable so the
            // installer can add the status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The session id doubles as the request code, so each session keeps its own
            // PendingIntent. A shared code with FLAG_UPDATE_CURRENT would rewrite an earlier
            // session's id extra.
            session.commit(PendingIntent.getBroadcast(context, id, result, flags).intentSender)
        }
        // Returned once the commit is handed off; the outcome arrives later through the receiver.
        id
    }

    override fun status(sessionId: Int): String = statuses[sessionId] ?: "unknown"

    private fun write(session: PackageInstaller.Session, name: String, size: Long, input: InputStream) {
        // ZipEntry.size is -1 when the zip does not record it, and openWrite accepts -1 as an
        // unknown length. fsync pushes the written bytes to storage before the stream closes.
        session.openWrite(name, 0, size).use { out ->
            input.copyTo(out)
            session.fsync(out)
        }
    }

    private companion object {
        const val EXTRA_ID = "com.norvabex.extra.SESSION_ID"
    }
}
