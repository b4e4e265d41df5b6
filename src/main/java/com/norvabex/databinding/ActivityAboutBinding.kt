/*
 * Looks up the about screen's four views once, at construction, and exposes them as typed
 * properties. Each property is declared non-null, so an id missing from the layout makes
 * construction throw.
 */
package com.norvabex.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.norvabex.R

/** View binding for activity_about, written by hand (no Android Gradle plugin here). */
class ActivityAboutBinding private constructor(val root: View) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val tvVersion: TextView = root.findViewById(R.id.tvVersion)
    val tvAboutContent: TextView = root.findViewById(R.id.tvAboutContent)
    val btnCheckUpdates: Button = root.findViewById(R.id.btnCheckUpdates)

    companion object {
        // Inflates with no parent, so the layout's root gets no layout params from a container and
        // is left unattached for the caller to place.
        fun inflate(inflater: LayoutInflater) =
            ActivityAboutBinding(inflater.inflate(R.layout.activity_about, null, false))
    }
}
