package com.jetbrains.toolbox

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
