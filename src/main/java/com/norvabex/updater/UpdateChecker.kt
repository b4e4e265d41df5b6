/*
 * Checks a remote XML manifest for a newer build on a named release channel, and can download that
 * build's APK and hand it to the system installer. check fetches the manifest and parses it,
 * returning an UpdateInfo only when its versionCode is above 8. parse walks the XML with a pull
 * parser, collecting fields inside the matching channel, and resolveApkUrl picks the APK that
 * suits the device's ABIs. downloadAndInstall streams the chosen APK into the cache, reports
 * progress in percent, then launches the installer through a FileProvider URI. Both network
 * methods block, and their failures become null or an onError message instead of exceptions.
 */
package com.norvabex.updater

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.util.Xml
import androidx.core.content.FileProvider
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object UpdateChecker {

    private const val TAG = "UpdateChecker"
    /**
     * Timeouts are in milliseconds; downloadAndInstall raises the read timeout to 60 s.
     */
    private const val READ_TIMEOUT = 15_000
    private const val CONNECT_TIMEOUT = 10_000

    /**
     * Checks for an update on the given channel.
     * Returns null if no update is available or if the check fails (offline, server error, etc.).
     */
    fun check(channel: String): UpdateInfo? {
        return runCatching {
            val conn = URL("https://updates.example/swdav/version.xml").openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.connect()
            // This return leaves check directly with null, so a non-OK status is not logged; only
            // thrown exceptions reach getOrElse.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return null }
            // Null here when no channel has the requested id, or when that channel has no APK
            // usable on this device.
            val info = conn.inputStream.use { parse(it, channel) } ?: return null
            // A versionCode of 8 or lower counts as no update, including the 0 used when the code
            // attribute is missing or not numeric.
            if (info.versionCode <= 8) null else info
        }.getOrElse { e ->
            Log.w(TAG, "Update check failed: ${e.message}")
            null
        }
    }

    private fun parse(stream: InputStream, channel: String): UpdateInfo? {
        val parser = Xml.newPullParser()
        parser.setInput(stream, "UTF-8")

        // Each field is overwritten by every matching tag inside the target channel, so a repeated
        // tag keeps its last value.
        var channelId = ""
        var versionName = ""
        var versionCode = 0
        var released = ""
        var releasedTime = ""
        var changelog = ""
        var apksBase = ""
        val apks = mutableMapOf<String, String>()
        // Gates every field tag, so data under other channel ids is ignored.
        var inTargetChannel = false

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            val tag = parser.name ?: ""
            when (event) {
                XmlPullParser.START_TAG -> when (tag) {
                    "channel" -> {
                        channelId = parser.getAttributeValue(null, "id") ?: ""
                        inTargetChannel = channelId == channel
                        apks.clear()
                        apksBase = ""
                    }
                    "version" -> if (inTargetChannel) {
                        versionName = parser.getAttributeValue(null, "name") ?: ""
                        versionCode = parser.getAttributeValue(null, "code")?.toIntOrNull() ?: 0
                    }
                    "released" -> if (inTargetChannel) {
                        released = parser.getAttributeValue(null, "date") ?: ""
                        releasedTime = parser.getAttributeValue(null, "time") ?: ""
                    }
                    "changelog" -> if (inTargetChannel) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the following next() continues after it.
                        changelog = parser.nextText()
                    }
                    "apks" -> if (inTargetChannel) {
                        apksBase = parser.getAttributeValue(null, "base") ?: ""
                    }
                    "apk" -> if (inTargetChannel) {
                        val arch = parser.getAttributeValue(null, "arch") ?: ""
                        val file = parser.getAttributeValue(null, "file") ?: ""
                        if (arch.isNotEmpty() && file.isNotEmpty()) apks[arch] = file
                    }
                }
                XmlPullParser.END_TAG -> if (tag == "channel" && inTargetChannel) {
                    // The first channel whose id matches decides the result; if none of its APKs
                    // fits the device, parsing stops with null rather than trying a later channel.
                    val apkUrl = resolveApkUrl(apksBase, apks) ?: return null
                    return UpdateInfo(
                        channel = channelId,
                        versionName = versionName,
                        versionCode = versionCode,
                        releaseDate = released,
                        releaseTime = releasedTime,
                        changelog = changelog,
                        apkUrl = apkUrl,
                    )
                }
            }
            event = parser.next()
        }
        // Reached only when the document ends without a matching channel end tag.
        return null
    }

    // Prefers an APK for one of the device's ABIs, in order, then the universal one
    private fun resolveApkUrl(base: String, apks: Map<String, String>): String? {
        // SUPPORTED_ABIS is ordered most preferred first, e.g. with arm64-v8a and armeabi-v7a both
        // in the manifest, the arm64-v8a file wins over the other and over universal.
        for (abi in Build.SUPPORTED_ABIS) {
            // Base and file name are joined by plain concatenation, with no separator added.
            apks[abi]?.let { return base + it }
        }
        apks["universal"]?.let { return base + it }
        return null
    }

    fun downloadAndInstall(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit, onError: (String) -> Unit) {
        runCatching {
            // Every download writes the same cache file, replacing any earlier one.
            val dir = File(context.cacheDir, "apk_updates").also { it.mkdirs() }
            val apkFile = File(dir, "update.apk")

            val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = 60_000
            conn.connect()

            // contentLength is -1 when the server sends no length; then no progress is reported
            // until the final 100.
            val total = conn.contentLength.toLong()
            var downloaded = 0L

            conn.inputStream.use { input ->
                FileOutputStream(apkFile).use { output ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        output.write(buf, 0, n)
                        downloaded += n
                        // The percentage is computed in Long so large files do not overflow Int,
                        // e.g. 3,000,000 of 12,000,000 bytes reports 25; it fires after every
                        // buffer, so values repeat.
                        if (total > 0) onProgress((downloaded * 100 / total).toInt())
                    }
                }
            }

            onProgress(100)
            // install runs inside runCatching too, so a failure to build the URI or start the
            // installer also reaches onError.
            install(context, apkFile)
        }.onFailure { onError(it.message ?: "Download failed") }
    }

    private fun install(context: Context, apkFile: File) {
        // getUriForFile needs a FileProvider registered under this authority whose paths include
        // the apk_updates cache folder; otherwise it throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", apkFile)
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // the activity from a context that is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    }
}
