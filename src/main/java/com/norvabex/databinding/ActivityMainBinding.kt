/*
 * Inflates the main screen and resolves its eight views into non-null properties when the binding
 * is built. These are the toolbar, status icon and text, toggle button, URL text and its three
 * action buttons. An id absent from activity_main throws right away, not at first use.
 */
package com.norvabex.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.norvabex.R

/** View binding for activity_main, written by hand (no Android Gradle plugin here). */
class ActivityMainBinding private constructor(val root: View) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val statusIndicator: ImageView = root.findViewById(R.id.statusIndicator)
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val btnToggle: MaterialButton = root.findViewById(R.id.btnToggle)
    val tvUrl: TextView = root.findViewById(R.id.tvUrl)
    val btnOpenBrowser: Button = root.findViewById(R.id.btnOpenBrowser)
    val btnCopyUrl: Button = root.findViewById(R.id.btnCopyUrl)
    val btnShareUrl: Button = root.findViewById(R.id.btnShareUrl)

    companion object {
        // There is no parent and no attaching, so root stands alone and any layout_ attributes on
        // the layout's root element get no container params.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
