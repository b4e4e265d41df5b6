/*
 * Lists users in a RecyclerView, one row per user showing name, role and granted permission
 * letters, and passes taps on each row's edit and delete buttons to the callbacks given at
 * construction. updateUsers replaces the backing list's contents in place and redraws every row.
 */
package com.norvabex.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvabex.auth.User
import com.norvabex.databinding.ItemUserBinding

class UserAdapter(
    private val users: MutableList<User>,
    private val onEdit: (User) -> Unit,
    private val onDelete: (User) -> Unit,
) : RecyclerView.Adapter<UserAdapter.VH>() {

    inner class VH(val binding: ItemUserBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemUserBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val user = users[position]
        with(holder.binding) {
            tvUsername.text = user.username
            tvRole.text = if (user.isAdmin) "Admin" else "User"
            // Joins the granted permissions in R, W, L order with slashes, e.g. read and list only
            // gives "R/L", and no permissions gives an empty string.
            tvPerms.text = buildList {
                if (user.canRead)  add("R")
                if (user.canWrite) add("W")
                if (user.canList)  add("L")
            }.joinToString("/")
            // Listeners are reassigned on every bind so that a recycled row acts on the user it
            // now shows, not the one it showed before.
            btnEdit.setOnClickListener   { onEdit(user) }
            btnDelete.setOnClickListener { onDelete(user) }
        }
    }

    override fun getItemCount() = users.size

    fun updateUsers(newUsers: List<User>) {
        users.clear()
        users.addAll(newUsers)
        // A full redraw is used because the new list may differ anywhere, with no per-item change
        // information.
        notifyDataSetChanged()
    }
}
