/*
 * Shows the about screen, which has three parts. The version line is built from the installed
 * package, the body is markdown rendered from a bundled asset, and a button runs an update check
 * for the channel stored in AppSettings. The check runs on a background thread, and its result is
 * posted back to the UI thread. There the button is restored and either an update dialog or an
 * up-to-date toast appears.
 */
package com.norvabex.ui

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat

import com.norvabex.BuildConfig
import com.norvabex.R
import com.norvabex.databinding.ActivityAboutBinding
import com.norvabex.settings.AppSettings
import com.norvabex.updater.UpdateChecker
import com.norvabex.updater.UpdateDialogFragment
import com.google.android.material.color.DynamicColors

import io.noties.markwon.Markwon

import kotlin.concurrent.thread

class AboutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAboutBinding
    private lateinit var settings: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dynamic colours are applied before super.onCreate, so the themed attributes are in place
        // when the views are inflated.
        DynamicColors.applyToActivityIfAvailable(this)
        super.onCreate(savedInstanceState)

        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        // Shows the up arrow, which onSupportNavigateUp handles by finishing this activity.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        settings = AppSettings(this)

        // ── Version line ─────────────────────────────────────────────────────
        val channel = if (BuildConfig.DEBUG) "beta" else "stable"
        // Version name and code of the installed package.
        val pkg = packageManager.getPackageInfo(packageName, 0)
        // The channel shown here depends only on the build type, not on settings.updateChannel. A
        // debug build therefore shows "beta" even when the stored channel is "stable".
        binding.tvVersion.text = getString(
            R.string.about_version,
            pkg.versionName,
            PackageInfoCompat.getLongVersionCode(pkg),
            channel
        )

        // ── Load and render markdown ──────────────────────────────────────────
        val markwon = Markwon.create(this)
        // Any failure while opening, reading or rendering the asset is caught as a Throwable, and
        // the error string replaces the content.
        try {
            val md = assets.open("about.md")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            markwon.setMarkdown(binding.tvAboutContent, md)
        } catch (e: Throwable) {
            binding.tvAboutContent.text = getString(R.string.about_load_error)
        }

        // ── Manual update check ───────────────────────────────────────────────
        binding.btnCheckUpdates.setOnClickListener {
            // The button is disabled at once, so a second check cannot start while one is running.
            binding.btnCheckUpdates.isEnabled = false
            binding.btnCheckUpdates.text = getString(R.string.update_checking)
            thread {
                // UpdateChecker.check runs on this worker thread, and a null result is treated as
                // "no update available".
                val info = UpdateChecker.check(settings.updateChannel)
                // Views may only be changed on the UI thread, so the button reset and the dialog
                // or toast are handed back through runOnUiThread.
                runOnUiThread {
                    binding.btnCheckUpdates.isEnabled = true
                    binding.btnCheckUpdates.text = getString(R.string.update_check_now)
                    if (info != null) {
                        UpdateDialogFragment.newInstance(info)
                            .show(supportFragmentManager, "update")
                    } else {
                        Toast.makeText(this, R.string.update_up_to_date, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
