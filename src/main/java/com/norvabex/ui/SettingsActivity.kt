/*
 * Shows and saves the server's settings: the port, the network interface, the server root, the
 * update channel, the SSL and sign-in switches, certificate regeneration and the user list.
 * onCreate builds AppSettings, UserManager and SslManager, then runs three setup methods that fill
 * the views from them and attach listeners that write back. The network fields are written only
 * when the save button is pressed, while the channel dropdown and both switches write as soon as
 * they change. Adding or editing a user goes through UserEditDialogFragment into saveUser, which
 * stores the user and reloads the adapter from UserManager.
 */
package com.norvabex.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvabex.R
import com.norvabex.auth.User
import com.norvabex.auth.UserManager
import com.norvabex.databinding.ActivitySettingsBinding
import com.norvabex.service.WebDavService
import com.norvabex.settings.AppSettings
import com.norvabex.ssl.SslManager
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding:  ActivitySettingsBinding
    private lateinit var settings: AppSettings
    private lateinit var userManager: UserManager
    private lateinit var sslManager: SslManager
    private lateinit var userAdapter: UserAdapter

    // Interface display name → IP mapping (populated from live device IPs)
    private val interfaceEntries = mutableListOf<Pair<String, String>>()  // label→ip

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before inflation, so the dynamic colour overlay is
        // already in the theme when the views are built.
        DynamicColors.applyToActivityIfAvailable(this)
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // These lateinit fields must be set before the setup calls below, which read them; any
        // other order would throw UninitializedPropertyAccessException.
        settings   = AppSettings(this)
        userManager = UserManager(this)
        sslManager  = SslManager(this)

        setupNetworkSettings()
        setupServerSettings()
        setupUserList()
        // A user dialog restored after rotation has lost its callback; it gets the same one again.
        (supportFragmentManager.findFragmentByTag("user_edit") as? UserEditDialogFragment)?.onSave = ::saveUser
    }

    // ── Network settings ─────────────────────────────────────────────────────

    private fun setupNetworkSettings() {
        binding.etPort.setText(settings.port.toString())
        binding.etServerRoot.setText(settings.serverRootPath)

        // Build interface list from actual device IPs
        interfaceEntries.clear()
        // The two fixed entries always come first, so interfaceEntries.first() in the fallback
        // below is always the all-interfaces entry.
        interfaceEntries.add("All interfaces (0.0.0.0)" to "0.0.0.0")
        interfaceEntries.add("Localhost only (127.0.0.1)" to "127.0.0.1")
        WebDavService.allDeviceIps().forEach { (label, ip) ->
            interfaceEntries.add("$label  ($ip)" to ip)
        }
        val labels = interfaceEntries.map { it.first }

        // Setup AutoCompleteTextView
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, labels)
        val acv = binding.etNetworkInterface
        acv.setAdapter(adapter)
        // No-op item click listener; the selection is read on save
        acv.setOnItemClickListener { _, _, _, _ -> }

        // Display current selection
        val currentIp    = settings.networkInterface
        // A stored IP that is no longer in the list shows the all-interfaces label, but the stored
        // value stays unchanged until the user saves.
        val matchLabel   = interfaceEntries.firstOrNull { it.second == currentIp }?.first
            ?: interfaceEntries.first().first
        // Passing false sets the text without filtering the adapter or opening the dropdown.
        acv.setText(matchLabel, false)

        binding.btnSaveNetwork.setOnClickListener {
            val port = binding.etPort.text.toString().toIntOrNull()
            // toIntOrNull turns empty or non-numeric text into null, and the range check rejects
            // values such as "0" and "70000", which parse but lie outside 1..65535.
            if (port == null || port !in 1..65535) {
                binding.tilPort.error = getString(R.string.error_invalid_port)
                return@setOnClickListener
            }
            binding.tilPort.error = null
            settings.port            = port
            val selectedLabel        = acv.text?.toString() ?: ""
            // Text that matches no label is stored as typed, so an IP typed by hand that is not in
            // the list is kept as it is.
            settings.networkInterface = interfaceEntries.firstOrNull { it.first == selectedLabel }
                ?.second ?: selectedLabel
            // A field holding only spaces is trimmed to an empty path. The old path is kept only
            // when the text is null.
            settings.serverRootPath  = binding.etServerRoot.text?.toString()?.trim() ?: settings.serverRootPath
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        }
    }

    // ── Server settings ──────────────────────────────────────────────────────

    private fun setupServerSettings() {
        // Update channel dropdown
        val channels = listOf("stable", "beta")
        val channelAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, channels)
        binding.etUpdateChannel.setAdapter(channelAdapter)
        binding.etUpdateChannel.setText(settings.updateChannel, false)
        // Picking the channel that is already set leaves both reset values untouched. A real
        // change clears them.
        binding.etUpdateChannel.setOnItemClickListener { _, _, pos, _ ->
            val ch = channels[pos]
            if (ch != settings.updateChannel) {
                settings.updateChannel       = ch
                settings.lastUpdateCheckMs   = 0L   // force a fresh update check
                settings.lastSeenVersionCode = 0
            }
        }

        // These values are set before the listeners are attached, so loading them does not write
        // them back.
        binding.switchSsl.isChecked  = settings.useSSL
        binding.switchAuth.isChecked = settings.requireAuth

        binding.switchSsl.setOnCheckedChangeListener  { _, checked -> settings.useSSL      = checked; binding.btnRegenCert.isEnabled = checked }
        binding.switchAuth.setOnCheckedChangeListener { _, checked -> settings.requireAuth = checked }

        // The listener only reacts to later changes, so the button's starting state has to be set
        // here.
        binding.btnRegenCert.isEnabled = settings.useSSL
        binding.btnRegenCert.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.regen_cert_title)
                .setMessage(R.string.regen_cert_msg)
                .setPositiveButton(R.string.regenerate) { _, _ ->
                    sslManager.regenerateCert()
                    // regenerateCert runs on the main thread, and the toast appears only after it
                    // returns.
                    Toast.makeText(this, R.string.cert_regenerated, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun setupUserList() {
        // The adapter gets a mutable copy of the users. The first callback opens the edit dialog,
        // and the second asks for confirmation before deleting by username.
        userAdapter = UserAdapter(
            userManager.getUsers().toMutableList(),
            { user -> showUserDialog(user) },
            { user ->
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.delete_user_title)
                    .setMessage(getString(R.string.delete_user_msg, user.username))
                    .setPositiveButton(R.string.delete) { _, _ ->
                        userManager.removeUser(user.username)
                        // The whole list is reloaded from UserManager rather than removing one row
                        // from the adapter.
                        refreshUsers()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        )
        binding.rvUsers.layoutManager = LinearLayoutManager(this)
        binding.rvUsers.adapter = userAdapter
        binding.btnAddUser.setOnClickListener { showUserDialog(null) }
    }

    private fun showUserDialog(existing: User?) {
        val dialog = UserEditDialogFragment.newInstance(existing)
        // Uses the same tag that onCreate looks up, so a dialog restored after rotation gets this
        // callback again.
        dialog.onSave = ::saveUser
        dialog.show(supportFragmentManager, "user_edit")
    }

    /**
     * New users and edited users both go through addUser, and the list is then reloaded.
     */
    private fun saveUser(user: User) { userManager.addUser(user); refreshUsers() }

    private fun refreshUsers() = userAdapter.updateUsers(userManager.getUsers())

    /**
     * Closing the activity is how the toolbar's up arrow goes back.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
