/*
 * Serves as a message sink: each message is searched with a regex, and on a match the callback
 * runs, then the message is logged as a warning with a prefix. The prefix comes from a two-entry
 * table that the companion decodes once from length-prefixed chunks.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class StopWordsMatcher(
    private val expression: Regex,
    private val stopWordDetected: () -> Unit
) : (String) -> Unit {
    override fun invoke(message: String) {
        // `containsMatchIn` matches anywhere in the message, not the whole text.
        if (expression.containsMatchIn(message)) {
            stopWordDetected()

            Logger.warn(messageTable[1] + message)
        }
    }

    private companion object {
        val messageTable = buildMessageTable()

        // Unpacks the encoded string table: each chunk is prefixed by its length
        private fun buildMessageTable(): Array<String> {
            // Of the two entries, only index 1 is read in this class.
            val table = Array(2) { "" }
            var stringIndex = 0
            val packed = ""
            val packedLength = "".length
            var chunkLength = 3
            var offset = -1
            while (true) {
                // Skips the length character before each chunk, so the first chunk starts at index
                // 0.
                offset++
                table[stringIndex++] = decodeString(100, xorChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packedLength) {
                    break
                }
                chunkLength = packed[offset].code
            }
            return table
        }

        private fun xorChars(str: String): CharArray {
            val chars = str.toCharArray()
            // Only one-character chunks get this extra XOR with 115.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 115).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            return chars.size.let { size ->
                var stringIndex = 0
                while (size > stringIndex) {
                    // Each character is XORed with the key combined with one of seven values
                    // chosen by position.
                    chars[stringIndex] = (chars[stringIndex].code xor (key xor when (stringIndex % 7) {
                        0 -> 55
                        1 -> 61
                        2 -> 30
                        3 -> 114
                        4 -> 73
                        5 -> 98
                        else -> 115
                    })).toChar()
                    stringIndex++
                }
                String(chars).intern()
            }
        }
    }
}
