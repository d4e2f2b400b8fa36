/*
 * Holds one top-level constant, decoded when the file loads with key 64. Each character is XORed
 * with a seven-value position mask, and a one-character input first gets an extra XOR with 0xe.
 */
@file:JvmName("SpaceVcsInfoProviderKt")

package com.jetbrains.toolbox

private val SPACE_CLOUD: String = decodeChars(64, toKeyedChars(""))

private fun toKeyedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 85
            1 -> 65
            2 -> 28
            3 -> 87
            4 -> 127
            5 -> 58
            else -> 14
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
