/*
 * Immutable lock record: token, locked path, owner and expiry timestamp.
 */
package com.norvabex.server

data class LockInfo(val token: String, val path: String, val owner: String, val expiresAt: Long)
