package com.norvabex.server

internal object EntryNameKey : (Map<String, Any?>) -> Comparable<*> {
    /**
     * Lowercased so names sort without regard to case.
     */
    override fun invoke(it: Map<String, Any?>): Comparable<*> = (it["name"] as String).lowercase()
}
