/*
 * Holds one install choice: an optional local channel, the remote feed item, and an optional patch
 * sequence, with equality and copy from the data class. toDebugString joins the channel id and the
 * remote item between two entries of a companion string table. buildStrings fills that table once,
 * when the class loads, by passing each segment's pieces through toChars and then decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

data class InstallItem(val channel: LocalChannel?, val remoteItem: RemoteFeedItem, val patches: InstallPatchSequence?) {

    fun toDebugString(): String {
        // A null channel prints as the text null, because the safe call yields null and string
        // templates print it.
        return "${strings[4]}${channel?.channelId}${strings[5]}$remoteItem"
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Rebuilds the string table from its two encoded segments.
        private fun buildStrings(): Array<String> {
            val out = ArrayList<String>(7)
            decodeSegment("", 10, 40, out)
            decodeSegment("", 2, 41, out)
            return out.toTypedArray()
        }

        // Each entry is preceded by a char holding its length; the first length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                out.add(decode(key, toChars(data.substring(pos, pos + length))))
                pos += length
                if (pos >= data.length) {
                    return
                }
                length = data[pos].code
            }
        }

        private fun toChars(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                // Single-character pieces get one extra XOR before the shared per-index decode.
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 111
                    1 -> 102
                    2 -> 48
                    3 -> 55
                    4 -> 61
                    5 -> 83
                    else -> 27
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interned, so equal entries share one instance.
            return String(chars).intern()
        }
    }

}
