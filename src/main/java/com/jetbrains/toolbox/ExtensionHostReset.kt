/*
 * Marks an Extension record as failed by setting host to the first unpacked string and successful
 * to false.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension

internal object ExtensionHostReset : (Extension) -> Unit {
    override fun invoke(extension: Extension) {
        extension.host = STRINGS[0]
        extension.successful = false
    }

    // Packed XOR-encoded strings; each entry after the first is preceded by its length
    private val STRINGS: Array<String> = unpack("", '\u0007', 107)

    @Suppress("UNCHECKED_CAST")
    private fun unpack(packed: String, firstLength: Char, key: Int): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        var length = firstLength.code
        var index = -1
        while (true) {
            // Because index starts at -1, this step lands on 0 for the first segment and skips the
            // length char for each later one.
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
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each char is XORed with key xor a position mask, and that mask pattern repeats every
            // seven chars.
            val mask = when (i % 7) {
                0 -> 43
                1 -> 72
                2 -> 17
                3 -> 86
                4 -> 96
                5 -> 42
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
