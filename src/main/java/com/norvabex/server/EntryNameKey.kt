/*
 * Sort key for entry maps: the name, lowercased so the order ignores case.
 */
package com.norvabex.server

internal object EntryNameKey : (Map<String, Any?>) -> Comparable<*> {
    override fun invoke(entry: Map<String, Any?>): Comparable<*> = (entry["name"] as String).lowercase()
}
