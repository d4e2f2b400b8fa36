/*
 * Holds the outcome of an update-manager check: whether auto-update is enabled, the optional next
 * feed item to update to, and the update model. equals and hashCode are written by hand over the
 * same three fields, so two decisions are equal exactly when all three match. toString labels the
 * fields with entries from a string table. The companion decodes that table once, when it is
 * initialized, from two segments of length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

internal data class UpdateManagerDecision(
    val isAutoUpdateEnabled: Boolean,
    val nextUpdate: RemoteFeedItem?,
    val model: UpdateInfo
) {
    override fun toString(): String {
        // The field labels come from entries 0, 3 and 4 of the decoded table.
        return "${decodedStrings[0]}$isAutoUpdateEnabled${decodedStrings[3]}$nextUpdate${decodedStrings[4]}$model"
    }

    override fun hashCode(): Int {
        // Worked example: for true, a null nextUpdate and a model hash h, the result is
        // (1*31+0)*31+h = 961+h.
        return (((if (isAutoUpdateEnabled) 1 else 0) * 31) + (nextUpdate?.hashCode() ?: 0)) * 31 + model.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateManagerDecision) return false

        if (isAutoUpdateEnabled != other.isAutoUpdateEnabled) return false
        // The != operator handles a null nextUpdate on either side without throwing.
        if (nextUpdate != other.nextUpdate) return false
        if (model != other.model) return false

        return true
    }

    companion object {
        private val decodedStrings: Array<String> = decodeStrings()

        // The strings are stored XOR-encoded in two segments of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // The five slots are filled in order: the first segment uses xorval 22 from index 0,
            // and the second uses xorval 3 from where the first stopped.
            val strings: Array<String> = Array(5) { "" }
            var decodedStringInd = 0
            decodedStringInd = decodeSegment("", 42, 22, strings, decodedStringInd)
            decodeSegment("", 13, 3, strings, decodedStringInd)
            return strings
        }

        private fun decodeSegment(data: String, firstLength: Int, xorval: Int, out: Array<String>, start: Int): Int {
            var decodedStringInd = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                out[decodedStringInd++] = decode(xorval, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) {
                    return decodedStringInd
                }
                // The char right after each chunk gives the length of the next chunk.
                chunkLength = data[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val decodedChars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x40 before the common per-position
            // step.
            if (decodedChars.size < 2) decodedChars[0] = (decodedChars[0].code xor 0x40).toChar()
            return decodedChars
        }

        private fun decode(xorval: Int, decodedChars: CharArray): String {
            for (decodedCharsInd in decodedChars.indices) {
                // The mask repeats every 7 character positions and is combined with the segment's
                // xorval, either 22 or 3.
                val keyMask = when (decodedCharsInd % 7) {
                    0 -> 47
                    1 -> 64
                    2 -> 75
                    3 -> 115
                    4 -> 85
                    5 -> 121
                    else -> 64
                }
                decodedChars[decodedCharsInd] = (decodedChars[decodedCharsInd].code xor (xorval xor keyMask)).toChar()
            }
            return String(decodedChars).intern()
        }
    }
}
