/*
 * Binds one user row: name, role and permission text plus edit and delete buttons. Each is looked
 * up once into a non-null property, so a missing id throws at construction.
 */
package com.norvabex.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.norvabex.R

/** View binding for item_user, written by hand (no Android Gradle plugin here). */
class ItemUserBinding private constructor(val root: View) {
    val tvUsername: TextView = root.findViewById(R.id.tvUsername)
    val tvRole: TextView = root.findViewById(R.id.tvRole)
    val tvPerms: TextView = root.findViewById(R.id.tvPerms)
    val btnEdit: Button = root.findViewById(R.id.btnEdit)
    val btnDelete: Button = root.findViewById(R.id.btnDelete)

    companion object {
        // The parent supplies layout params. If attachToParent is true, root is the parent rather
        // than the row.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemUserBinding(inflater.inflate(R.layout.item_user, parent, attachToParent))
    }
}
