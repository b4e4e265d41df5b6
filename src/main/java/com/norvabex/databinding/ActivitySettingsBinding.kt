/*
 * Inflates the settings screen and resolves its twelve views into non-null properties at
 * construction. These are the network fields (port, interface, server root, save), the update
 * channel, the SSL switch with certificate regeneration, and the sign-in switch with the user list
 * and add button. A missing id throws while the binding is being built.
 */
package com.norvabex.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.norvabex.R

/** View binding for activity_settings, written by hand (no Android Gradle plugin here). */
class ActivitySettingsBinding private constructor(val root: View) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val tilPort: TextInputLayout = root.findViewById(R.id.tilPort)
    val etPort: TextInputEditText = root.findViewById(R.id.etPort)
    val etNetworkInterface: AutoCompleteTextView = root.findViewById(R.id.etNetworkInterface)
    val etServerRoot: TextInputEditText = root.findViewById(R.id.etServerRoot)
    val btnSaveNetwork: Button = root.findViewById(R.id.btnSaveNetwork)
    val etUpdateChannel: AutoCompleteTextView = root.findViewById(R.id.etUpdateChannel)
    val switchSsl: SwitchMaterial = root.findViewById(R.id.switchSsl)
    val btnRegenCert: Button = root.findViewById(R.id.btnRegenCert)
    val switchAuth: SwitchMaterial = root.findViewById(R.id.switchAuth)
    /**
     * Only the view is looked up here; no adapter or layout manager is attached by this binding.
     */
    val rvUsers: RecyclerView = root.findViewById(R.id.rvUsers)
    val btnAddUser: Button = root.findViewById(R.id.btnAddUser)

    companion object {
        // Inflated without a parent, so root is a detached view tree.
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}
