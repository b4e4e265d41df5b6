/*
 * Stores the user list as one JSON string in private shared preferences and checks credentials
 * against it. Every change reads the whole list, edits it and saves it back. A missing or
 * unparsable list yields a single built-in admin account instead. Basic-auth headers are
 * Base64-decoded, split at the first colon and checked with the same hash comparison as plain
 * logins.
 */
package com.norvabex.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest

class UserManager(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("users", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getUsers(): List<User> {
        // When nothing is stored or the JSON fails to parse, the default admin list is returned
        // but not saved, so it reappears until a list is written.
        val json = prefs.getString(KEY_USERS, null) ?: return defaultUsers()
        return try {
            val type = object : TypeToken<List<User>>() {}.type
            gson.fromJson(json, type)
        } catch (_: Exception) {
            defaultUsers()
        }
    }

    fun saveUsers(users: List<User>) {
        prefs.edit().putString(KEY_USERS, gson.toJson(users)).apply()
    }

    fun addUser(user: User) {
        val list = getUsers().toMutableList()
        // Removing any entry with the same username first makes adding act as a replace, which
        // keeps usernames unique.
        list.removeAll { it.username == user.username }
        list.add(user)
        saveUsers(list)
    }

    fun removeUser(username: String) {
        saveUsers(getUsers().filter { it.username != username })
    }

    /** Returns the matching [User] or null if credentials are wrong. */
    fun authenticate(username: String, password: String): User? {
        val hash = hashPassword(password)
        return getUsers().firstOrNull { it.username == username && it.passwordHash == hash }
    }

    /**
     * Parses an `Authorization: Basic <base64>` header and authenticates the user.
     * Returns null if the header is malformed or credentials are invalid.
     */
    fun authenticateBasic(authHeader: String): User? {
        if (!authHeader.startsWith("Basic ", ignoreCase = true)) return null
        return try {
            val decoded = String(Base64.decode(authHeader.substring(6), Base64.DEFAULT), Charsets.UTF_8)
            val colon = decoded.indexOf(':')
            // Only the first colon splits, so a password may contain colons; for "bob:a:b" the
            // password is "a:b".
            if (colon < 0) return null
            authenticate(decoded.substring(0, colon), decoded.substring(colon + 1))
        } catch (_: Exception) {
            null
        }
    }

    fun hashPassword(password: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(password.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun defaultUsers(): List<User> {
        // Default admin account: username=admin, password=admin
        val hash = hashPassword("admin")
        return listOf(
            User(
                username = "admin",
                passwordHash = hash,
                isAdmin = true
            )
        )
    }

    companion object {
        private const val KEY_USERS = "users_json"
    }
}
