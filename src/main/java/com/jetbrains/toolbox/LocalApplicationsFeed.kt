/*
 * Keeps the root install directory taken from settings, makes sure its applications subdirectory
 * exists, and builds channel and build paths beneath it. Scanning and refreshing installed items
 * is handed to LocalApplicationsFeedLoader, always rooted at the current directory. When settings
 * name a new root, onSettingsChange checks free space, relocates the subdirectory by moving or
 * else copying and deleting, and only then switches applicationsDirectory and reloads the feed. On
 * any failure abortMoveLocalItems writes the old root back into settings, so settings and
 * applicationsDirectory agree again. Log and message texts come from string tables decoded once at
 * load time.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

// String table of this file, decoded once when the file class is loaded.
private val decodedStrings: Array<String> = decodeStrings()

/**
 * Reads slot 0 of decodedStrings, which is declared above it and so is already filled when this
 * initializer runs.
 */
@JvmField
val LATEST_SYMLINK: String = decodedStrings[0]
@JvmField
val APPLICATIONS_SUBDIRECTORY: String = decodedStrings[1]

/**
 * Splits the encoded text into chunks: the first is 6 chars long, and each later one is preceded
 * by a char whose code is its length, so after a chunk at positions 0 to 5 the length sits at 6
 * and the next chunk starts at 7.
 */
private fun decodeStrings(): Array<String> {
  val result = Array(2) { "" }
  val encoded = ""
  var index = 0
  var chunkLength = 6
  var position = 0
  while (true) {
    result[index++] = decodeString(10, toKeyedChars(encoded.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= encoded.length) {
      break
    }
    chunkLength = encoded[position].code
    position++
  }
  return result
}

/**
 * Only single-char chunks get this extra XOR before the positional one; longer chunks pass through
 * unchanged.
 */
private fun toKeyedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x44).toChar()
  }
  return chars
}

/**
 * XORs each char with key combined with a mask picked by position modulo 7, so position 9 uses the
 * mask for 2, and 10 xor 118 = 124; interning makes equal results share one instance.
 */
private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 98
      1 -> 96
      2 -> 118
      3 -> 17
      4 -> 83
      5 -> 8
      else -> 68
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}

class LocalApplicationsFeed(settingsManager: SettingsManager, private val notifications: Notifications) {

    /**
     * Root install directory, not the applications subdirectory; it is reassigned only after a
     * relocation succeeds.
     */
    private var applicationsDirectory: File

    init {
        val installDirectory = File(getApplicationInstallDirectory(settingsManager.settings.value))
        Logger.info(strings[0] + installDirectory + strings[39])
        // Created eagerly so that later scans and path building start from an existing
        // subdirectory.
        val applicationsDir = File(installDirectory, strings[15])
        if (!applicationsDir.exists()) {
            applicationsDir.mkdirs()
        }

        applicationsDirectory = installDirectory
    }

    /**
     * Joins root, the strings[45] entry, applicationType and channelId with the / operator on
     * File.
     */
    fun getChannelDir(applicationType: String, channelId: String): File {
        return File(applicationsDirectory, strings[45]) / applicationType / channelId
    }

    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        return File(getChannelDir(item.applicationType, channelId), item.build)
    }

    /**
     * A fresh loader is built per call, so the scan always uses the root current at call time.
     */
    fun fetchLocalItems(locals: LocalApplications) = LocalApplicationsFeedLoader(applicationsDirectory).start(locals)

    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val installDirectory = File(getApplicationInstallDirectory(settingsManager.settings.value))
        // An unchanged root exits before any progress dialog opens.
        if (applicationsDirectory == installDirectory) return

        // From here every exit path must end the modal action, either in abortMoveLocalItems or at
        // the end of this method.
        settingsManager.modalActionProgress(i18n.tr(strings[29], installDirectory))

        // Taken before applicationsDirectory is reassigned, so it still names the old
        // subdirectory.
        val oldDir = applicationsDir
        val newDir = installDirectory / strings[15]
        // usableSpace is preferred and freeSpace used when it reports 0; both report 0 for a path
        // naming no partition, in which case the size check below is skipped and the old size is
        // not computed.
        val totalFreeSpace = newDir.let {
            val usableSpace = it.usableSpace
            if (usableSpace > 0) usableSpace else it.freeSpace
        }
        val oldDirSize = oldDir.let { if (totalFreeSpace > 0) getDirectoryInfo(it).size else 0L }
        // For example, 8 GB of old data against 5 GB free aborts and reverts the setting; 3 GB
        // against 5 GB proceeds.
        if (totalFreeSpace > 0 && oldDirSize > totalFreeSpace) {
            Logger.error(strings[7] + humanFileSize(oldDirSize) + strings[1] + humanFileSize(totalFreeSpace))
            notifications.showErrorMessage(i18n.tr(strings[40], humanFileSize(oldDirSize), humanFileSize(totalFreeSpace)))
            abortMoveLocalItems(settingsManager)
            return
        }
        // With nothing to move, only the new subdirectory is created.
        if (!oldDir.exists()) {
            Logger.info(strings[28])
            newDir.mkdirs()
        } else {
            try {
                moveLocalItems(oldDir, newDir)
            } catch (e: Throwable) {
                // Any failure inside moveLocalItems lands here, shows an error and reverts the
                // setting.
                val errorMessage = e.message ?: strings[11]
                Logger.error(strings[14] + errorMessage)
                notifications.showErrorMessage(i18n.tr(strings[31]))
                abortMoveLocalItems(settingsManager)

                return
            }
        }

        // Switched only now, so the loader reads from the new location when the feed is updated.
        applicationsDirectory = installDirectory
        locals.updateLocalFeed()

        settingsManager.modalActionFinished()
        notifications.showInfoMessage(i18n.tr(strings[44]))
    }

    /**
     * Derived on each read, so it follows applicationsDirectory after reassignment.
     */
    private val applicationsDir get() = File(applicationsDirectory, strings[15])

    /**
     * Tries a direct moveFile first; if that throws, copies the tree and then deletes the source.
     * A failed copy removes the partial target before reporting through errorResult, while a
     * failed delete of the source is only logged and still returns true.
     */
    private fun moveLocalItems(oldAppDirectory: File, newAppDirectory: File): Boolean {
        Logger.info(strings[13] + "$oldAppDirectory" + strings[38] + "$newAppDirectory")
        // An existing target is reported through errorResult before anything is moved.
        if (newAppDirectory.exists()) {
            Logger.error(strings[18])
            errorResult(strings[34])
        }

        try {
            moveFile(oldAppDirectory, newAppDirectory)
            Logger.info(strings[26] + "$newAppDirectory")
            return true
        } catch (e: Throwable) {
            Logger.error(e, strings[37] + "$oldAppDirectory" + strings[20] + "$newAppDirectory")
        }

        Logger.info(strings[12])
        try {
            copyRecursively(oldAppDirectory, newAppDirectory)
        } catch (e: Throwable) {
            Logger.error(e, strings[42] + "$oldAppDirectory" + strings[23] + "$newAppDirectory")
            try {
                removeDirectoryRecursive(newAppDirectory)
            } catch (suppressed: Throwable) {
                Logger.error(suppressed, strings[43])
            }

            errorResult(strings[2] + "$oldAppDirectory" + strings[23] + "$newAppDirectory")
        }

        Logger.info(strings[21] + "$newAppDirectory" + strings[8] + "$oldAppDirectory")
        try {
            removeDirectoryRecursive(oldAppDirectory)
        } catch (e: Throwable) {
            Logger.error(e, strings[33])
        }

        return true
    }

    /**
     * Detected channels are rejected; for others the loader rereads the build directory by
     * canonical path, and the !! raises NullPointerException when it yields no item.
     */
    fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
        if (channel.isDetected) errorResult(strings[24])
        val loader = LocalApplicationsFeedLoader(applicationsDirectory)
        return loader.refreshItem(channel, installDir.canonicalPath, item)!!
    }

    /**
     * Writes the still-current root back into settings, undoing the requested change, then closes
     * the modal action.
     */
    private suspend fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        settingsManager.settings.update {
            setApplicationInstallDirectory(it, applicationsDirectory.absolutePath)
        }

        settingsManager.modalActionFinished()
    }

    companion object {
        private val strings = decodeStrings()

        // Each encoded block is a run of chunks; every chunk after the first is preceded by its length
        private fun decodeStrings(): Array<String> {
            // 46 slots filled in order across both blocks; the unchecked cast below relies on
            // every slot being written.
            val decoded = arrayOfNulls<String>(46)
            var count = 0
            // Each Triple holds the encoded data, the length of its first chunk and the XOR key
            // for that block.
            val blocks = listOf(Triple("", 6, 80), Triple("", 30, 67))
            for ((data, firstLength, key) in blocks) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    decoded[count++] = decodeChunk(key, prepareChunk(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Single-char chunks get an extra XOR before the positional one; longer chunks are
         * returned unchanged.
         */
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key combined with a mask that cycles every 7 positions, so
         * positions 0 and 7 use the same mask.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 95
                    2 -> 127
                    3 -> 92
                    4 -> 48
                    5 -> 97
                    else -> 77
                }

                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
