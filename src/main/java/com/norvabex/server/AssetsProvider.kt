package com.norvabex.server

/** Provides web assets served by the server. */
interface AssetsProvider {
    /** Read an asset at the given relative path or null if missing. */
    fun readWebAsset(path: String): ByteArray?
    fun webAssetMimeType(path: String): String
}
