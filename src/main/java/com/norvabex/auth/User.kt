/*
 * Account record holding a password hash plus admin, read, write and list permission flags.
 */
package com.norvabex.auth

data class User(
    val username: String,
    val passwordHash: String,   // SHA-256
    val isAdmin: Boolean = false,
    val canRead: Boolean = true,
    val canWrite: Boolean = true,
    val canList: Boolean = true
)
