package com.norvabex.updater

/** Everything we need to know about an available update. */
data class UpdateInfo(
    val channel: String,
    val versionName: String,
    val versionCode: Int,
    val releaseDate: String,
    val releaseTime: String,
    val changelog: String,
    val apkUrl: String,
)
