/*
 * Manages Windows shortcuts for installed feed items. Install, change and refresh all go through
 * createShortcut, which first writes the item's own shortcut under the name from
 * storeItemHelperPath. It then rewrites any existing links on the desktop or in a roaming-data
 * subfolder whose target lies inside the item's channel directory. Refresh and uninstall use
 * retrieveItemHelperPath to find the shortcut name recorded earlier. cleanupOsLinks deletes links
 * in the applications folder whose targets no longer exist. Every message and file suffix comes
 * from the companion's strings pool, which is built when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksWindows(private val pathInfix: String, channelSettings: ChannelSettingsManagerBase) :
    OSLinks(channelSettings) {
    override val name: String
        get() = strings[8]

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createShortcut(item)
    }

    /**
     * The previous item is ignored, and the shortcut is simply ensured again for the new state.
     */
    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        createShortcut(item)
    }

    /**
     * Nothing happens on removal; shortcuts go away only on uninstall.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        // Items without a command never got a shortcut, so there is nothing to remove.
        if (item.feedItem.`package`.command.isEmpty()) return
        removeApplicationShortcut(item, retrieveItemHelperPath(item))
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        val currentLinkName = retrieveItemHelperPath(item)
        val newLinkName = getItemHelperPathImpl(item, item.itemLinkName)
        // If the name changed, for example through a new custom name, the old link is removed
        // first so the rename does not leave a stale shortcut behind.
        if (newLinkName != currentLinkName) {
            removeApplicationShortcut(item, currentLinkName)
        }
        createShortcut(item)
    }

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        // A non-empty custom name wins outright. Otherwise, with baseName "App" on a channel other
        // than strings[3] and quality name "X", the name becomes "App X".
        val customName = item.customName.replaceRestrictedCharsAndTruncate()
        val linkName = customName.ifEmpty {
            var name = baseName
            val feedItem = item.feedItem
            if (item.channelId != strings[3]) name += " ${feedItem.quality.name}"
            name
        }
        // A non-empty pathInfix is prefixed to the name, matching the subfolder that
        // cleanupOsLinks scans.
        return if (pathInfix.isEmpty()) linkName else pathInfix + "" + linkName
    }

    private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
        // On other systems nothing is written, so callers need no platform check.
        if (!OS.isWindows) return
        val target = resolveShortcutTargetPath(item)
        val description = item.customName
        // A null target, from an empty command or a failed path resolution, skips the shortcut
        // without an error.
        if (target != null) {
            // The suffix is added only when missing, so an existing link's absolute path passed in
            // from createShortcut keeps its name.
            Win32Integration.ensureShortcut(
                if (linkName.endsWith(strings[7])) linkName else linkName + strings[7],
                description.ifEmpty {
                    item.feedItem.presentableFullNameAndVersion
                }, target
            )
        }
    }

    private fun removeApplicationShortcut(item: LocalFeedItem, linkName: String) {
        Win32Integration.removeShortcut(
            if (linkName.endsWith(strings[4])) linkName else linkName + strings[7]
        )
    }

    private fun createShortcut(item: LocalFeedItem) {
        if (item.feedItem.`package`.command.isEmpty()) return
        ensureApplicationShortcut(item, storeItemHelperPath(item))
        // Update existing links that point into the channel directory
        val channelFolder = item.channel.channelDirectory
        Logger.debug(strings[11] + channelFolder)
        for (dir in listOf(
            StandardPaths.getDesktopLocation(),
            StandardPaths.getAppRoamingDataLocationFile().div(strings[16])
        )) {
            // A null listing from listFiles counts as no links.
            if (dir.exists()) for (link in dir.listFiles { f -> f.isFile && f.extension == strings[12] }.orEmpty()) {
                val target = Win32Integration.readShortcutTarget(link)
                // Links with an unreadable target give null here and are skipped.
                if (target?.target?.startsWith(channelFolder.canonicalPath) == true) {
                    Logger.debug(strings[1] + link.absolutePath)
                    // The existing link is overwritten in place, using its own path as the name.
                    ensureApplicationShortcut(item, link.absolutePath)
                }
            }
        }
    }

    override fun cleanupOsLinks() {
        // Remove links whose target no longer exists
        val applicationsDir = StandardPaths.getApplicationsLocationFile()
        val path = if (pathInfix.isNotEmpty()) applicationsDir.div(pathInfix) else applicationsDir
        Logger.info(strings[9] + path)
        val links = path.listFiles()
        for (link in links.orEmpty()) {
            val target = Win32Integration.readShortcutTarget(link)
            // Links whose target cannot be read are kept; only readable targets that no longer
            // exist cause a delete.
            if (target != null) {
                if (!File(target.target).exists()) {
                    Logger.debug(strings[5] + link)
                    link.delete()
                }
            }
        }
    }

    companion object {
        // Encoded string pool, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Returns the command's absolute path under the install directory, or null if the command
         * is empty or resolution throws (the error is logged).
         */
        fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
            val ap = item.feedItem.`package`
            if (ap.command.isEmpty()) return null
            return try {
                val root = item.installDir
                val target = ap.command
                getPathUnderRootDirectory(File(root), target).absolutePath
            } catch (t: Throwable) {
                Logger.error(t)
                null
            }
        }

        private fun decodeStrings(): Array<String> {
            // The second segment continues at the slot index that the first one returns.
            val pool = arrayOfNulls<String>(19)
            val count = decodeSegment("", 8, 114, pool, 0)
            decodeSegment("", 4, 101, pool, count)
            @Suppress("UNCHECKED_CAST")
            return pool as Array<String>
        }

        // Each chunk is preceded by a char holding its length; the first length is given
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                out[index++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return index
                length = data[pos].code
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-char chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars, and each char is XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 45
                    1 -> 74
                    2 -> 46
                    3 -> 70
                    4 -> 3
                    5 -> 60
                    else -> 125
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
