/*
 * Builds a map of capability values for the running build and operating system, and checks
 * requirement JSON from feed items against it. The map holds a self-update flag, the build
 * version, the OS type, the kernel name, the kernel version and its first three parts, the CPU
 * architecture and the glibc version. Constructor overrides replace or add entries. Each check
 * runs a Query over the merged map. Every key except the self-update one comes from a string table
 * that the companion initializer fills once, when the class loads, before any instance is built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(
    overrideCapabilities: Map<String, Any> = emptyMap()
) {
    /**
     * Missing kernel version parts become empty strings, so a two-part version gives the
     * third-part entry "". Because of `plus`, an override wins when it uses the same key as a
     * default entry.
     */
    @Suppress("MagicNumber")
    private val capabilities =
        mapOf(
            (CAP_SELF_UPDATE to true),
            (stringTable[11] to Version(Build.version)),
            (stringTable[10] to OS.type),
            (stringTable[9] to OS.kernelName),
            (stringTable[2] to (OS.kernelVersion.components.getOrNull(0) ?: "")),
            (stringTable[6] to (OS.kernelVersion.components.getOrNull(1) ?: "")),
            (stringTable[12] to (OS.kernelVersion.components.getOrNull(2) ?: "")),
            (stringTable[7] to OS.kernelVersion),
            (stringTable[4] to OS.cpuArch),
            (stringTable[0] to OS.glibcVersion),
        ).plus(overrideCapabilities)

    fun checkCompatibilityIssues(requirements: JsonObject): List<String> {
        // A new Query is built over the same merged map on every call, and its result is returned
        // unchanged.
        val query = Query(capabilities)
        return query.evaluate(requirements)
    }

    fun checkCompatibilityIssues(feedItem: RemoteFeedItem): List<String> {
        // A feed item without requirements is still evaluated, against an empty JSON object.
        return checkCompatibilityIssues(feedItem.`package`.requirements ?: JsonObject(emptyMap()))
    }

    /** Whether the capability [name] is on; an override can turn off one that is on by default. */
    fun hasCapability(name: String): Boolean = capabilities[name] == true

    /**
     * Entries are logged in insertion order, defaults first. Overrides with new keys come last.
     */
    fun dump() {
        capabilities.entries.forEach { (key, value) ->
            Logger.info(key + stringTable[8] + value)
        }
    }

    companion object {
        /** This build may replace itself with a newer one from the feed. */
        const val CAP_SELF_UPDATE = "selfUpdate"

        // Strings are kept encrypted and decoded when the class is loaded.
        private val stringTable: Array<String>

        init {
            // The two unpack calls must fill all 13 slots between them, because the unchecked cast
            // below assumes no null is left.
            val data = arrayOfNulls<String>(13)
            val dataIndex = unpack("", 5, 36, data, 0)
            // The second call continues at the slot index returned by the first.
            unpack("", 15, 92, data, dataIndex)
            @Suppress("UNCHECKED_CAST")
            stringTable = data as Array<String>
        }

        // Each chunk is preceded by a char holding its length; the first length is given.
        private fun unpack(packed: String, firstLength: Int, key: Int, data: Array<String?>, start: Int): Int {
            var dataIndex = start
            var length = firstLength
            // Starting at -1 puts the first chunk at offset 0. After each chunk, the increment
            // skips the length char. With a first length of 5, the chunk spans 0..5, the length
            // char sits at 5, and the next chunk starts at 6.
            var position = -1
            while (true) {
                position++
                data[dataIndex++] = decode(key, packed.substring(position, position + length))
                position += length
                if (position >= packed.length) {
                    return dataIndex
                }
                length = packed[position].code
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A single-char chunk gets an extra xor before the per-index pass.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x16).toChar()
            for (charIndex in chars.indices) {
                // The mask repeats every 7 chars. At index 8 with key 36, 8 % 7 = 1 gives mask 22,
                // so the char is xored with 36 xor 22 = 50.
                val mask = when (charIndex % 7) {
                    0 -> 13
                    1 -> 22
                    2 -> 81
                    3 -> 20
                    4 -> 42
                    5 -> 103
                    else -> 22
                }
                chars[charIndex] = (chars[charIndex].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
