/*
 * Splits the line on single spaces and checks only the mount point. Matching lines go, with their
 * device and filesystem type, to WebDavHandler.apiMountsAddIfReadable along with the shared seen
 * set and mounts list.
 */
package com.norvabex.server

// Parses one mounts line ("device mountPoint fsType ...") and records the
// storage mount points of interest.
internal class MountsLineHandler(
    private val seen: MutableSet<String>,
    private val mounts: MutableList<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(line: String) {
        val parts = line.split(" ")
        if (parts.size < 3) return
        val device = parts[0]
        val mp = parts[1]
        val fsType = parts[2]

        val isInterestingStorage = when {
            mp == "/storage/emulated/0" -> true
            mp == "/sdcard" || mp == "/mnt/sdcard" -> true
            mp.startsWith("/storage/") -> {
                // Counting slashes keeps only direct children: /storage/card has 2 and passes,
                // while /storage/card/sub has 3 and fails.
                val depth = mp.count { it == '/' }
                depth == 2 && !mp.startsWith("/storage/emulated/")
            }
            mp == "/data" -> true
            else -> false
        }
        if (isInterestingStorage) {
            WebDavHandler.apiMountsAddIfReadable(seen, mounts, mp, device, fsType)
        }
    }
}
