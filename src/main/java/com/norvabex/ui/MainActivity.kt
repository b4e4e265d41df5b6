/*
 * Runs the main screen for a WebDAV server. It observes three LiveData streams from MainViewModel
 * (running state, server URLs and errors) to update the toggle button, the status views and the
 * URL actions. Taps on the toggle start or stop WebDavService through intents. On creation it asks
 * for notification and all-files permissions and may start an update check, and each resume
 * re-syncs the running state and re-checks whether an update check is due. Update checks run on a
 * background thread, save the time and channel in AppSettings, then post to the UI thread to show
 * an UpdateDialogFragment tagged "update".
 */
package com.norvabex.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.norvabex.R
import com.norvabex.databinding.ActivityMainBinding
import com.norvabex.service.WebDavService
import com.norvabex.settings.AppSettings
import com.norvabex.updater.UpdateChecker
import com.norvabex.updater.UpdateDialogFragment
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms (six hours); the Long literals keep the
         * multiplication in Long.
         */
        private const val UPDATE_CHECK_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * This is assigned in onCreate before scheduleUpdateCheck reads it; reading it earlier throws.
     */
    internal lateinit var settings: AppSettings
    private val viewModel: MainViewModel by viewModels()
    /**
     * Holds the last URL list from the view model for the click handlers to read; it stays empty
     * until serverUrls first emits.
     */
    private var currentUrls: List<String> = emptyList()

    /**
     * This is registered as a property initializer, so it exists before the activity starts, which
     * registerForActivityResult requires; the grant result is not used.
     */
    private val notifPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* proceed regardless */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and inflation, so the dynamic color overlay affects the
        // inflated views.
        DynamicColors.applyToActivityIfAvailable(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        settings = AppSettings(this)

        // A permission dialog appears on every onCreate, including recreation after rotation, for
        // as long as the permission is missing.
        requestNotifPermission()
        requestAllFilesPermission()
        scheduleUpdateCheck(forceIfNeverChecked = true)

        viewModel.running.observe(this) { running ->
            binding.btnToggle.text = getString(
                if (running) R.string.action_stop else R.string.action_start
            )
            binding.btnToggle.setIconResource(
                if (running) R.drawable.ic_stop else R.drawable.ic_play
            )
            binding.statusIndicator.setImageResource(
                if (running) R.drawable.ic_status_on else R.drawable.ic_status_off
            )
            binding.tvStatus.text = getString(
                if (running) R.string.status_running else R.string.status_stopped
            )
            // Only the views are reset here; the URL buttons stay disabled until serverUrls emits
            // a non-empty list.
            if (!running) {
                binding.tvUrl.text = ""
                binding.btnOpenBrowser.isEnabled = false
                binding.btnCopyUrl.isEnabled = false
                binding.btnShareUrl.isEnabled = false
            }
        }

        // Each emission replaces currentUrls, and the three URL buttons are enabled only when the
        // list is non-empty.
        viewModel.serverUrls.observe(this) { urls ->
            currentUrls = urls
            binding.tvUrl.text = urls.joinToString("\n")
            val hasUrls = urls.isNotEmpty()
            binding.btnOpenBrowser.isEnabled = hasUrls
            binding.btnCopyUrl.isEnabled = hasUrls
            binding.btnShareUrl.isEnabled = hasUrls
        }

        // A null value is ignored; LiveData delivers its latest value again to a new observer, so
        // a stored error can show its toast again after recreation.
        viewModel.error.observe(this) { err ->
            if (err != null) {
                Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            }
        }

        binding.btnToggle.setOnClickListener {
            // The value is null before the first emission; comparing with true treats null as
            // stopped, so the tap starts the server.
            if (viewModel.running.value == true) stopServer() else startServer()
        }

        binding.btnOpenBrowser.setOnClickListener {
            // Only the first URL is opened.
            val url = currentUrls.firstOrNull() ?: return@setOnClickListener
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        binding.btnCopyUrl.setOnClickListener {
            val text = currentUrls.joinToString("\n")
            if (text.isBlank()) return@setOnClickListener
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("WebDAV URL", text))
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        }

        binding.btnShareUrl.setOnClickListener {
            val urls = currentUrls
            if (urls.isEmpty()) return@setOnClickListener
            // The text is the header, a newline, then each URL followed by a newline, and trim
            // drops the final newline: header "H" with ["a","b"] gives "H\na\nb".
            val text = buildString {
                append(getString(R.string.share_message_header))
                append('\n')
                for (url in urls) append(url).append('\n')
            }.trim()
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(
                Intent.createChooser(intent, getString(R.string.btn_share_url))
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // On every return to the foreground the view model re-syncs its state, since the service
        // may have started or stopped while the screen was hidden.
        viewModel.syncRunningState()
        scheduleUpdateCheck(forceIfNeverChecked = false)
    }

    /**
     * Schedule a background update check.
     *
     * Triggered when:
     *  - `forceIfNeverChecked` and we have never checked before (first launch).
     *  - More than [UPDATE_CHECK_INTERVAL_MS] have passed since the last check.
     *  - The update channel differs from the one last checked.
     *
     * The dialog is only shown when the remote version code is strictly newer
     * than [AppSettings.lastSeenVersionCode].
     */
    private fun scheduleUpdateCheck(forceIfNeverChecked: Boolean) {
        // Gate example: a check two hours ago gives now - last = 7,200,000, which is not above
        // 21,600,000; with the same channel, both returns below skip the check. When last is 0,
        // now - 0 is far above the interval, so intervalDue is already true.
        val now = System.currentTimeMillis()
        val last = settings.lastUpdateCheckMs
        val ch = settings.updateChannel
        val intervalDue = now - last > UPDATE_CHECK_INTERVAL_MS
        val channelChanged = ch != settings.lastUpdateChannel
        if (!forceIfNeverChecked && !intervalDue && !channelChanged) return
        // With forceIfNeverChecked true, the check is skipped only if a check has been made before
        // (last != 0), it is not yet due and the channel has not changed.
        if (forceIfNeverChecked && last != 0L && !intervalDue && !channelChanged) return

        // The thread is not tied to the activity lifecycle, so its UI step checks isFinishing and
        // isDestroyed before touching fragments.
        thread(name = "update-check") {
            val info = UpdateChecker.check(ch)
            // Time and channel are saved even when check returns null, so the next background
            // check waits another interval.
            settings.lastUpdateCheckMs = System.currentTimeMillis()
            settings.lastUpdateChannel = ch
            if (info == null) return@thread
            // With lastSeenVersionCode 42, a remote code of 42 shows nothing and 43 shows the
            // dialog.
            if (info.versionCode <= settings.lastSeenVersionCode) return@thread
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // If a fragment tagged "update" is already present, no second dialog is stacked on
                // it.
                if (supportFragmentManager.findFragmentByTag("update") != null) return@runOnUiThread
                // Remember the version we just surfaced so we stop nagging
                // until a *newer* code appears.
                settings.lastSeenVersionCode = info.versionCode
                UpdateDialogFragment.newInstance(info).show(supportFragmentManager, "update")
            }
        }
    }

    /**
     * Manual "check for updates now". Always shows a result —
     * either the update dialog or a "you are up to date" toast. Also updates
     * [AppSettings.lastSeenVersionCode] so the next background check does not
     * immediately re-prompt the same release.
     */
    fun checkForUpdatesNow() {
        // There is no interval gate and no lastSeenVersionCode comparison here: any non-null
        // result shows the dialog, and null is reported as up to date.
        thread(name = "update-check-manual") {
            val info = UpdateChecker.check(settings.updateChannel)
            settings.lastUpdateCheckMs = System.currentTimeMillis()
            settings.lastUpdateChannel = settings.updateChannel
            runOnUiThread {
                if (info != null) {
                    // This is saved even when the activity is finishing and the dialog is skipped.
                    settings.lastSeenVersionCode = info.versionCode
                    if (!isFinishing && !isDestroyed) {
                        UpdateDialogFragment.newInstance(info)
                            .show(supportFragmentManager, "update")
                    }
                } else {
                    Toast.makeText(this, R.string.update_up_to_date, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_settings -> {
            startActivity(Intent(this, SettingsActivity::class.java)); true
        }
        R.id.action_about -> {
            startActivity(Intent(this, AboutActivity::class.java)); true
        }
        R.id.action_check_updates -> {
            checkForUpdatesNow(); true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun startServer() {
        // ContextCompat uses startForegroundService on API 26 and above and plain startService
        // below.
        ContextCompat.startForegroundService(this, WebDavService.startIntent(this))
    }

    private fun stopServer() {
        // Stopping is requested by sending the stop intent to the service, not by calling
        // stopService.
        startService(WebDavService.stopIntent(this))
    }

    /** POST_NOTIFICATIONS — only needed on API 33+, ignored below. */
    private fun requestNotifPermission() {
        // POST_NOTIFICATIONS is requested only on API 33+ and only while not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * MANAGE_EXTERNAL_STORAGE on Android 11+. The user has to grant it in
     * system settings. We open the app-specific settings screen and fall back
     * to the global list screen if that one can't be opened.
     */
    private fun requestAllFilesPermission() {
        // Below API 30 the all-files permission does not exist, so nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        if (Environment.isExternalStorageManager()) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.perm_files_title)
            .setMessage(R.string.perm_files_msg)
            .setPositiveButton(R.string.perm_files_grant) { _, _ ->
                runCatching {
                    // If no activity handles the app-specific screen, startActivity throws;
                    // onFailure then opens the global all-files access list.
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName")
                    ))
                }.onFailure {
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
