/*
 * Decides whether the running self build should update and builds the model that describes that
 * choice. compute reads the remote feed and update settings, gets a candidate from
 * selectNextUpdate, and packs it with its compatibility issues, the quality options from
 * filterOptionsJSON and the feed entry for the running build. Both helpers scan the feed for self
 * entries, and they keep only the first one when ApplicationManagerImpl.applicationHandlers()
 * returns null. Log text comes from a table filled once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.Version
import org.tinylog.kotlin.Logger

class UpdateManagerLocalApplicationsFilter(
    private val remotes: RemoteApplicationsAccess,
    private val settingsManager: SettingsManager,
    private val capabilities: Capabilities,
    private val currentVersion: String
) {
    /**
     * Each call reads fresh values from remotes and settingsManager. When there is no candidate,
     * latestVersion and whatsNew are null and compatibilityIssues is empty. alreadyInstalling is
     * always false here.
     */
    internal fun compute(): UpdateManagerDecision {
        val remoteFeed = remotes.remoteFeed.value.items
        val update = settingsManager.settings.value.update
        val pickedUpdate = selectNextUpdate(currentVersion, remoteFeed, update)

        // feed entry of the running build, if there is one
        val current = remoteFeed.firstOrNull { UpdateManagerImpl.isSelf(it.applicationType) && it.build == currentVersion }

        return UpdateManagerDecision(
            isAutoUpdateEnabled = update.installAutomatically,
            nextUpdate = pickedUpdate,
            model = UpdateInfo(
                hasUpdate = pickedUpdate != null,
                latestVersion = pickedUpdate?.build,
                pickedVersionWhatsNew = pickedUpdate?.whatsNew,
                alreadyInstalling = false,
                compatibilityIssues = pickedUpdate?.let { capabilities.checkCompatibilityIssues(it) }
                    ?: emptyList(),
                filter = filterOptionsJSON(settingsManager.settings.value, remoteFeed),
                current = current
            )
        )
    }

    /**
     * Returns a self entry newer than currentVersion, or null. An entry passes when its quality
     * order is at most the filter's order: with a filter order of 2, orders 1 and 2 pass and order
     * 3 is skipped. The passing entries are sorted with compareByVersion, and only the first one
     * is compared with the running version.
     */
    private fun selectNextUpdate(
        currentVersion: String,
        feed: List<RemoteFeedItem>,
        update: UpdateSettings
    ): RemoteFeedItem? {
        val handlers = ApplicationManagerImpl.applicationHandlers()
        val releases = ArrayList<RemoteFeedItem>()
        for (item in feed) {
            if (!UpdateManagerImpl.isSelf(item.applicationType) || item.quality.order > update.filter.quality.order) {
                continue
            }
            releases.add(item)
            // Without handlers, the scan stops at the first passing entry, so there is only one
            // candidate.
            if (handlers == null) {
                break
            }
        }
        if (releases.isEmpty()) {
            Logger.info(STRINGS[3])
            return null
        }
        releases.sortWith(RemoteFeedItem.compareByVersion)
        val newestRelease = releases.first()
        // A build equal to the running version counts as no update.
        if (Version(newestRelease.build) <= Version(currentVersion)) {
            Logger.info(STRINGS[4] + newestRelease.build + STRINGS[8])
            return null
        }
        Logger.info(STRINGS[1] + newestRelease.build)
        return newestRelease
    }


    /**
     * Lists the qualities of the self entries in ascending order key. The configured filter
     * quality is added when the feed lacks its order, unless that order is 0 or its name is empty.
     */
    private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
        val quality = settings.update.filter.quality
        val handlers = ApplicationManagerImpl.applicationHandlers()
        val selfItems = ArrayList<RemoteFeedItem>()
        for (item in feed) {
            if (!UpdateManagerImpl.isSelf(item.applicationType)) {
                continue
            }
            selfItems.add(item)
            if (handlers == null) {
                break
            }
        }
        // Entries are keyed by qualityOrder(), so entries that share an order collapse into one
        // and the last one seen supplies the quality.
        val qualities = LinkedHashMap<Int, ApplicationQuality>()
        for (item in selfItems) {
            qualities[item.qualityOrder()] = item.quality
            if (handlers == null) {
                break
            }
        }
        return SelfUpdateFilter(
            qualities
                .let {
                    if (quality.order != 0 && quality.name.isNotEmpty() && !it.containsKey(
                            quality.order
                        )
                    ) {
                        // Where the pair is inserted does not matter, because toSortedMap reorders
                        // by key: orders 3 and 1, plus 2, become 1, 2, 3.
                        it + Pair(quality.order, quality)
                    } else {
                        it
                    }
                }
                .toSortedMap()
                .values
                .toList()
        )
    }

    companion object {
        // string table, decoded when the class loads
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Fills nine slots by walking a blob in chunks, each decoded with the current key. After
         * the first chunk, each chunk's length comes from the character just before it. When the
         * first blob runs out, the loop switches once to a second blob and key, then stops.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var length = "".length
            var chunkLength = '\b'.code
            var offset = -1
            var key = 17
            var lastBlob = false
            while (true) {
                offset++
                table[count++] = decode(key, unmaskSingle(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = "".length
                chunkLength = '!'.code
                offset = -1
                key = 24
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only one-character chunks get this extra XOR.
         */
        private fun unmaskSingle(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key xor a mask that repeats every seven positions. With key 17,
         * index 0 uses 17 xor 10 = 27, and index 7 uses the same value. Results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 3
                    2 -> 94
                    3 -> 67
                    4 -> 95
                    5 -> 18
                    else -> 24
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
