/*
 * Defines the protocol scheme constant by decoding one literal once at class load: a single-char
 * XOR step first, then a key-and-position XOR that follows a seven-step mask cycle.
 */
package com.jetbrains.toolbox

@JvmField
val JETBRAINS_PROTOCOL_SCHEME: String = decodeString(23, maskFirst(""))

private fun maskFirst(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7c).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 53
            1 -> 74
            2 -> 67
            3 -> 104
            4 -> 14
            5 -> 73
            else -> 124
        }
        // With key 23, the char at index 0 is XORed with 23 xor 53 = 34.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
