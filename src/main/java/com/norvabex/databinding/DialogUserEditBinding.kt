/*
 * Resolves the user edit dialog's views: title, name and password fields with their surrounding
 * layouts, four permission switches, and save and cancel buttons. Each is resolved once into a
 * non-null property, so an id missing from dialog_user_edit throws when the binding is built.
 */
package com.norvabex.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.norvabex.R

/** View binding for dialog_user_edit, written by hand (no Android Gradle plugin here). */
class DialogUserEditBinding private constructor(val root: View) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tilUsername: TextInputLayout = root.findViewById(R.id.tilUsername)
    val etUsername: TextInputEditText = root.findViewById(R.id.etUsername)
    val tilPassword: TextInputLayout = root.findViewById(R.id.tilPassword)
    val etPassword: TextInputEditText = root.findViewById(R.id.etPassword)
    val switchAdmin: SwitchMaterial = root.findViewById(R.id.switchAdmin)
    val switchRead: SwitchMaterial = root.findViewById(R.id.switchRead)
    val switchWrite: SwitchMaterial = root.findViewById(R.id.switchWrite)
    val switchList: SwitchMaterial = root.findViewById(R.id.switchList)
    val btnSave: Button = root.findViewById(R.id.btnSave)
    val btnCancel: Button = root.findViewById(R.id.btnCancel)

    companion object {
        // Unlike the screen bindings, this one takes a parent. With attachToParent true, inflate
        // returns the parent itself, which then becomes root, and every lookup searches the
        // parent's whole tree.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogUserEditBinding(inflater.inflate(R.layout.dialog_user_edit, parent, attachToParent))
    }
}
