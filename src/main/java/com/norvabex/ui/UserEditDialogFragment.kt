/*
 * Bottom-sheet form for adding a new user or editing an existing one, with the result reported
 * through onSave. newInstance stores only the username in the arguments, and onViewCreated looks
 * that name up again through UserManager, so a name no longer stored opens the form in add mode.
 * Save validates the fields, builds a User with a password hash and the switch states, hands it to
 * onSave and dismisses; storing the user is left to whoever set onSave. The view binding exists
 * only between onCreateView and onDestroyView.
 */
package com.norvabex.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norvabex.R
import com.norvabex.auth.User
import com.norvabex.auth.UserManager
import com.norvabex.databinding.DialogUserEditBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class UserEditDialogFragment : BottomSheetDialogFragment() {

    private var _binding: DialogUserEditBinding? = null
    /**
     * Throws if read outside the window between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private var existing: User? = null
    /**
     * A plain property, not kept in the arguments; when it is null, Save still builds the User and
     * dismisses without reporting it.
     */
    var onSave: ((User) -> Unit)? = null

    companion object {
        private const val ARG_USERNAME = "username"

        fun newInstance(user: User?): UserEditDialogFragment {
            return UserEditDialogFragment().apply {
                // A null user leaves the bundle empty, which opens the dialog in add mode.
                arguments = Bundle().apply { user?.let { putString(ARG_USERNAME, it.username) } }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogUserEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Opens fully expanded, and skipCollapsed makes a downward drag dismiss the sheet
            // instead of stopping at the collapsed height.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userManager = UserManager(requireContext())
        val username = arguments?.getString(ARG_USERNAME)
        // Edit mode applies only when the stored users still contain this name; otherwise existing
        // stays null and the form behaves as add.
        existing = username?.let { name -> userManager.getUsers().find { it.username == name } }

        binding.tvTitle.setText(if (existing != null) R.string.title_edit_user else R.string.title_add_user)

        existing?.let { user ->
            binding.etUsername.setText(user.username)
            // The username is the lookup key, so it cannot be changed while editing.
            binding.etUsername.isEnabled = false
            binding.switchAdmin.isChecked = user.isAdmin
            binding.switchRead.isChecked  = user.canRead
            binding.switchWrite.isChecked = user.canWrite
            binding.switchList.isChecked  = user.canList
            binding.tilPassword.hint = getString(R.string.hint_password_edit)
        } ?: run {
            // New users start with all three permissions on, while the admin switch keeps its
            // layout state.
            binding.switchRead.isChecked  = true
            binding.switchWrite.isChecked = true
            binding.switchList.isChecked  = true
        }

        binding.btnSave.setOnClickListener {
            // The username is trimmed, but the password is taken exactly as typed.
            val uname = binding.etUsername.text?.toString()?.trim() ?: ""
            val pass  = binding.etPassword.text?.toString() ?: ""

            if (uname.isEmpty()) {
                binding.tilUsername.error = getString(R.string.error_empty_username)
                return@setOnClickListener
            }
            // A password is required only when adding; when editing, an empty one is allowed.
            if (existing == null && pass.isEmpty()) {
                binding.tilPassword.error = getString(R.string.error_empty_password)
                return@setOnClickListener
            }

            // An empty password while editing keeps the stored hash
            val hash = if (pass.isNotEmpty()) userManager.hashPassword(pass)
                       else existing?.passwordHash ?: userManager.hashPassword(pass)

            // Flags come straight from the switches; in edit mode the username comes from the
            // disabled, prefilled field.
            onSave?.invoke(
                User(
                    username     = uname,
                    passwordHash = hash,
                    isAdmin      = binding.switchAdmin.isChecked,
                    canRead      = binding.switchRead.isChecked,
                    canWrite     = binding.switchWrite.isChecked,
                    canList      = binding.switchList.isChecked,
                )
            )
            dismiss()
        }

        binding.btnCancel.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold on to the destroyed view.
        _binding = null
    }
}
