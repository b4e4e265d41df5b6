/*
 * Sort key for entry maps: the type string, compared exactly.
 */
package com.norvabex.server

internal object EntryTypeKey : (Map<String, Any?>) -> Comparable<*> {
    override fun invoke(entry: Map<String, Any?>): Comparable<*> = entry["type"] as String
}
