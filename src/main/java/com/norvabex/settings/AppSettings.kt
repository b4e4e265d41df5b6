/*
 * Stores the server and update-check options in a private SharedPreferences file and exposes each
 * one as a property. Each getter reads the stored value and falls back to a fixed default, and
 * each setter writes the value with apply(). Nothing is cached in this object, so every read goes
 * back to the preferences, and a second instance sees changes made through the first.
 */
package com.norvabex.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment

import java.io.File

class AppSettings(context: Context) {

    /**
     * Every property below reads and writes keys in this one file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    // ── Server ────────────────────────────────────────────────────────────────

    var port: Int
        get() = prefs.getInt("port", 8080)
        set(v) = prefs.edit().putInt("port", v).apply()

    var useSSL: Boolean
        get() = prefs.getBoolean("use_ssl", false)
        set(v) = prefs.edit().putBoolean("use_ssl", v).apply()

    var requireAuth: Boolean
        get() = prefs.getBoolean("require_auth", true)
        set(v) = prefs.edit().putBoolean("require_auth", v).apply()

    /**
     * The default is computed by defaultRoot() on each read. The elvis branch only satisfies the
     * nullable return type of getString, so callers always get a non-null path.
     */
    var serverRootPath: String
        get() = prefs.getString("server_root", defaultRoot()) ?: defaultRoot()
        set(v) = prefs.edit().putString("server_root", v).apply()

    var networkInterface: String
        get() = prefs.getString("network_interface", "0.0.0.0") ?: "0.0.0.0"
        set(v) = prefs.edit().putString("network_interface", v).apply()

    // ── Updates ───────────────────────────────────────────────────────────────

    var updateChannel: String
        get() = prefs.getString("update_channel", "stable") ?: "stable"
        set(v) = prefs.edit().putString("update_channel", v).apply()

    /** Time of the last update check in milliseconds, 0 if none stored */
    var lastUpdateCheckMs: Long
        get() = prefs.getLong("last_update_check", 0L)
        set(v) = prefs.edit().putLong("last_update_check", v).apply()

    /** Last version code seen */
    var lastSeenVersionCode: Int
        get() = prefs.getInt("last_seen_vc", 0)
        set(v) = prefs.edit().putInt("last_seen_vc", v).apply()

    /** Last update channel used */
    var lastUpdateChannel: String
        get() = prefs.getString("last_update_channel", "") ?: ""
        set(v) = prefs.edit().putString("last_update_channel", v).apply()

    // ── Helpers ───────────────────────────────────────────────────────────────

    val serverRootDir: File get() {
        val dir = File(serverRootPath)
        // The result of mkdirs() is ignored. The File is returned whether or not the directory now
        // exists, so callers still have to cope with a missing or unwritable path.
        dir.mkdirs()
        return dir
    }

    /**
     * Falls back to a fixed path when the platform returns no external storage directory.
     */
    private fun defaultRoot(): String =
        Environment.getExternalStorageDirectory()?.absolutePath ?: "/storage/emulated/0"
}
