/*
 * Pairs an installed base feed item with the remote patches to apply to it, and derives their
 * combined download size. toDebugString wraps both values between entries of a companion string
 * table. Entries from the first segment come before those from the second, so indices count across
 * both segments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class InstallPatchSequence(val baseItem: LocalFeedItem, val patches: List<RemotePatchItem>) {
    /**
     * Recomputed on each read by summing the patch sizes; an empty list gives 0, and a Long sum
     * past its range wraps without error.
     */
    val downloadSize: Long
      get() = patches.sumOf { it.size }

    fun toDebugString(): String {
        return "${strings[0]}${baseItem}${strings[7]}${patches}${strings[3]}"
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Rebuilds the string table from its two encoded segments.
        private fun buildStrings(): Array<String> {
            // The capacity is only an initial size; the list grows if the segments hold more
            // entries.
            val out = ArrayList<String>(9)
            decodeSegment("", 24, 12, out)
            decodeSegment("", 11, 60, out)
            return out.toTypedArray()
        }

        // Each entry is preceded by a char holding its length; the first length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = -1
            while (true) {
                // pos starts at -1 so that this step, which also skips each length character,
                // lands on index 0 for the first piece.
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
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 39
                    1 -> 22
                    2 -> 71
                    3 -> 114
                    4 -> 54
                    5 -> 110
                    else -> 95
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
