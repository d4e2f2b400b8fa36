/*
 * Marks an ExtensionProject record as failed: host comes from the second unpacked string, protocol
 * and action are copied from the constructor, and successful is set to false.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

class ExtensionProjectFailure(
    private val protocol: String,
    private val action: String
) : (ExtensionProject) -> Unit {
    override fun invoke(project: ExtensionProject) {
        project.host = STRINGS[0x01]
        project.protocol = this.protocol
        project.action = this.action
        project.successful = false
    }

    companion object {
        // Packed XOR-encoded strings; each entry after the first is preceded by its length
        private val STRINGS: Array<String> = unpack("", '\u000f', 89)

        @Suppress("UNCHECKED_CAST")
        private fun unpack(packed: String, firstLength: Char, key: Int): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            var length = firstLength.code
            var index = -1
            while (true) {
                // Starting from -1, this moves to 0 for the first segment and past the length char
                // for each later one.
                index++
                result[count++] = decode(key, flip(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    break
                }
                length = packed[index].code
            }
            return result as Array<String>
        }

        private fun flip(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period seven by position, and key is XORed into each mask
                // before it is applied.
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 50
                    2 -> 83
                    3 -> 88
                    4 -> 10
                    5 -> 36
                    else -> 8
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
