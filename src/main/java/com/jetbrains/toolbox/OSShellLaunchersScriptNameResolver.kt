/*
 * Resolves the name of the shell launcher script for an item. resolveItemPath loads the item's
 * channel settings and prefers the script name stored there when isAllowedFilename accepts it.
 * Otherwise it falls back to resolveDefaultItemPath, which joins a base script name with a suffix
 * taken from the channel id. On Windows an entry from the string table is appended to the result.
 * The companion builds that table once, when the class is loaded, by unpacking length-prefixed
 * chunks and XOR-decoding each one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.runBlocking
import java.util.Locale

class OSShellLaunchersScriptNameResolver(private val channelSettings: ChannelSettingsManagerBase) {

    /**
     * @param item feed item to check
     * @return name of the shell script in case there is one that satisfies our naming rules
     */
    fun resolveItemPath(item: LocalFeedItem): String? {
        // runBlocking blocks the calling thread until the settings load. If no settings are found
        // the item gets no script at all, whatever its default would be.
        val itemSettings = runBlocking { channelSettings.loadChannelSettings(item) } ?: return null
        val itemPath: String = readShellScriptSetting(itemSettings) ?: (resolveDefaultItemPath(item) ?: return null)
        return if (OS.isWindows()) itemPath + STRINGS[0] else itemPath
    }

    private fun readShellScriptSetting(itemSettings: ChannelSettings): String? {
        val candidate = itemSettings.shellScript ?: ""
        return if (isAllowedFilename(candidate)) candidate else null
    }

    fun resolveDefaultItemPath(item: LocalFeedItem): String? {
        // Uninstalled items get no default name, so resolveItemPath returns null for them unless
        // the stored name passes the check.
        if (!item.isInstalled) return null
        val itemInfo = item.feedItem.intelliJPlatform
        val itemChannelId = item.channelId
        val buildChannelSuffix = if (itemChannelId == STRINGS[5]) "" else {
            if (itemChannelId.startsWith(STRINGS[1])) {
                itemChannelId.substring(3) // skip the three-character channel prefix
            } else {
                itemChannelId
            }
        }
        // The base name is the platform's shellScriptName; without platform info it is the
        // application type, lowercased in the default locale.
        val scriptName = itemInfo?.shellScriptName ?: item.feedItem.applicationType.lowercase(Locale.getDefault())
        return scriptName + buildChannelSuffix
    }

    private companion object {
        // String table, unpacked from two encoded blocks when the class is loaded
        private val STRINGS: List<String> = ArrayList<String>(8).apply {
            unpack(this, "", 4, 50)
            unpack(this, "", 47, 98)
        }

        // Each chunk is prefixed by its length, except the first one
        private fun unpack(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                target.add(decode(key, mask(packed.substring(position, position + chunkLength))))
                position += chunkLength
                if (position >= packed.length) return
                // The character after each chunk holds the next chunk's length as its code, and
                // the increment at the top of the loop steps past that character.
                chunkLength = packed[position].code
            }
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every 7 characters and is XORed with the key, so each
                // character's mask depends on both the key and its index modulo 7.
                val salt = when (i % 7) {
                    0 -> 86
                    1 -> 25
                    2 -> 56
                    3 -> 61
                    4 -> 102
                    5 -> 27
                    else -> 120
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
