package com.norvabex.updater

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.norvabex.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.concurrent.thread

/**
 * Dialog that shows update info (version, date, changelog),
 * then downloads + installs the APK when "Install" is tapped.
 */
class UpdateDialogFragment : DialogFragment() {

    private var info: UpdateInfo? = null

    companion object {
        fun newInstance(info: UpdateInfo) = UpdateDialogFragment().apply {
            this.info = info
        }
    }

    /**
     * Allows state loss, as an update check can answer after the screen has stopped: the dialog
     * then shows when the screen returns; if the screen is gone, the answer is dropped.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The info lives in a plain field rather than the arguments Bundle, so it is null after
        // the fragment is recreated. The dialog then dismisses itself instead of showing empty
        // fields.
        val info = this.info ?: run { dismiss(); return super.onCreateDialog(savedInstanceState) }

        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_update, null)

        view.findViewById<TextView>(R.id.tvUpdateVersion).text =
            getString(R.string.update_version, info.versionName, info.versionCode)
        view.findViewById<TextView>(R.id.tvUpdateDate).text =
            "${info.releaseDate}  ${info.releaseTime}  [${info.channel}]"
        view.findViewById<TextView>(R.id.tvChangelog).text = info.changelog

        val progress = view.findViewById<ProgressBar>(R.id.updateProgress)
        val statusTv = view.findViewById<TextView>(R.id.tvUpdateStatus)

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.update_available)
            .setView(view)
            .setPositiveButton(R.string.update_install, null)
            .setNegativeButton(R.string.update_later, null)
            .create()

        // Replace the default click handler so the dialog stays open during the download.
        dialog.setOnShowListener {
            // Buttons only exist once the dialog is shown, which is why this lookup happens inside
            // the show listener.
            val positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveBtn.setOnClickListener {
                // On Android O and later the app needs per-app permission to install packages.
                // Without it, the settings screen opens and the button stays enabled, so the user
                // can tap again after granting it.
                if (!canInstall()) {
                    promptInstallPermission()
                    return@setOnClickListener
                }

                positiveBtn.isEnabled = false
                progress.visibility = View.VISIBLE
                statusTv.visibility = View.VISIBLE
                statusTv.text = getString(R.string.update_downloading)

                // The download runs off the main thread. Its callbacks must post back to the UI
                // thread before touching the views, through the activity taken here, since the
                // fragment may be detached (Later, rotation) before they run.
                val activity = requireActivity()
                thread {
                    UpdateChecker.downloadAndInstall(
                        context = activity,
                        info = info,
                        onProgress = { pct ->
                            activity.runOnUiThread {
                                progress.progress = pct
                                statusTv.text = activity.getString(R.string.update_downloading_pct, pct)
                            }
                        },
                        onError = { msg ->
                            activity.runOnUiThread {
                                statusTv.text = activity.getString(R.string.update_error, msg)
                                // Re-enabling the button lets the user retry after a failed
                                // download.
                                positiveBtn.isEnabled = true
                            }
                        },
                    )
                }
            }
        }

        return dialog
    }

    /**
     * Below Android O no per-app check exists here, so the answer is always true.
     */
    private fun canInstall(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            requireContext().packageManager.canRequestPackageInstalls()
        else true

    private fun promptInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    // The "package:" URI opens the settings screen for this app only.
                    data = Uri.parse("package:${requireContext().packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
    }
}
