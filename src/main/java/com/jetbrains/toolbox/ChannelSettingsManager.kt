/*
 * Keeps each installed channel's settings in a mutex-guarded in-memory cache keyed by application
 * id and channel, loading them lazily from a settings file in the channel directory. Saves encode
 * the settings, compare them with the file's current text, and rewrite the file only when they
 * differ, then signal subscribers through a shared flow. Uninstall events evict the cached entry
 * so a later load rereads the file. Log and file-name strings come from a table built by
 * XOR-decoding when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Manages the settings for each channel
 */
class ChannelSettingsManager: ApplicationHandler(), ChannelSettingsManagerBase {

    override val name: String
        get() = STRINGS[3]

    /**
     * Every read and write of mySettings happens under this lock, since the handlers are suspend
     * functions and may run concurrently.
     */
    private val mySettingsLock = Mutex()
    private val mySettings = mutableMapOf<ApplicationIdAndChannel, ChannelSettings?>()

    private val myChannelSettingsUpdated = MutableSharedFlow<Unit>()
    /**
     * conflate lets a slow collector skip intermediate signals and see only the latest; with no
     * replay, collectors that subscribe later miss earlier saves.
     */
    val channelSettingsUpdated: Flow<Unit> = myChannelSettingsUpdated.asSharedFlow().conflate()

    override suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings? = mySettingsLock.withLock {
        // Java's computeIfAbsent records no mapping when loadSettingsFor returns null, so a failed
        // load is retried on the next call.
        mySettings.computeIfAbsent(channel.toApplicationIdAndChannel()) { loadSettingsFor(channel, it) }
    }

    override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?) {
        mySettingsLock.withLock {
            if (settings == null) {
                Logger.error(STRINGS[4])
                return
            }

            // Detected channels are not written to.
            if (item.isDetected) {
                Logger.error(STRINGS[1])
                return
            }

            val settingsFile = getSettingsFile(item)

            // When the file does not exist, the new encoding is compared against a fixed table
            // entry instead.
            val oldSettings = if (settingsFile.exists()) {
                settingsFile.readText()
            } else STRINGS[6]

            val newSettings = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)

            // Identical text skips the cache update, the write, the logging and the emission.
            if (oldSettings == newSettings) return

            // The cache is updated before the write, so it holds the new settings even if the
            // write then throws.
            mySettings[item.toApplicationIdAndChannel()] = settings
            try {
                settingsFile.writeText(newSettings)
                Logger.info(STRINGS[11] + settingsFile.canonicalPath)
                Logger.info(STRINGS[10] + oldSettings + STRINGS[12] + newSettings + STRINGS[13])
                // Emit runs only after a successful write; a failed write logs and sends no
                // signal.
                myChannelSettingsUpdated.emit(Unit)
            } catch (t: Throwable) {
                Logger.error(t, STRINGS[15])
            }
        }
    }

    /**
     * Drops the cached entry so that a reinstall reloads from disk.
     */
    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        mySettingsLock.withLock {
            mySettings.remove(item.channel.toApplicationIdAndChannel())
        }
    }

    private fun getSettingsFile(item: LocalChannel) = File(item.channelDirectory, STRINGS[7])

    private fun loadSettingsFor(channel: LocalChannel, applicationIdAndChannel: ApplicationIdAndChannel): ChannelSettings? {
        return try {
            val settingsFile = getSettingsFile(channel)
            if (settingsFile.exists()) {
                SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
            } else {
                // A missing file yields defaults built from the channel's application type rather
                // than null.
                ChannelSettings(UpdateFilter(channel.applicationType))
            }
        } catch (t: Throwable) {
            // Read or parse failures are logged and return null instead of propagating.
            Logger.warn(STRINGS[5] + t.message)
            null
        }
    }

    companion object {
        // String table, decoded once when the class is loaded
        private val STRINGS: Array<String>

        /**
         * Reads length-prefixed chunks: the first length comes from the initial chunk value, and
         * each later one from the character just before its chunk. After the first data string, a
         * second pass uses key 9 and a fixed length of 2.
         */
        init {
            val table = arrayOfNulls<String>(16)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '/'.code
            var pos = -1
            var key = 24
            var secondPass = false
            pos++
            var part = data.substring(pos, pos + chunk)
            while (true) {
                table[index++] = decodeString(key, decodeChars(part))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (secondPass) {
                    break
                } else {
                    data = ""
                    length = data.length
                    chunk = 2
                    pos = -1
                    key = 9
                    secondPass = true
                }
                pos++
                part = data.substring(pos, pos + chunk)
            }
            @Suppress("UNCHECKED_CAST")
            STRINGS = table as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The effective mask is key xor this value; for example, with key 24 at position 0
                // it is 24 xor 21 = 13, and at position 1 it is 24 xor 124 = 100.
                val mask = when (i % 7) {
                    0 -> 21
                    1 -> 124
                    2 -> 115
                    3 -> 116
                    4 -> 64
                    5 -> 95
                    else -> 89
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}

/**
 * Decoded once at top-level initialization with key 27; position 0 is XORed with 27 xor 29 = 6.
 */
@JvmField
val settingsFileName: String = decode(27, keyChars(""))

private fun keyChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3b).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 29
            1 -> 41
            2 -> 25
            3 -> 47
            4 -> 40
            5 -> 127
            else -> 59
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
