package com.norvabex

/** Written by hand: there is no Android Gradle plugin to generate it. */
object BuildConfig {
    const val DEBUG = false
}
