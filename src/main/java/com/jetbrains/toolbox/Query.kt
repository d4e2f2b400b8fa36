package com.jetbrains.toolbox

@JvmField
val ERROR_MESSAGE: String = createStringEncoder(22, "".toXorChar('\b'))

private fun String.toXorChar(c: Char): CharArray {
    val chars = this.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor c.code).toChar()
    return chars
}

// Decodes a string constant by XOR-ing each char with the seed and a rotating mask.
private fun createStringEncoder(value: Int, bytes: CharArray): String {
    for (i in bytes.indices) {
        val x = when (i % 7) {
            0 -> 0x0c
            1 -> 0x0c
            2 -> 0x66
            3 -> 0x52
            4 -> 0x31
            5 -> 0x11
            else -> 0x08
        }
        val char = bytes[i]
        bytes[i] = (char.toInt().xor(value xor x)).toChar()
    }
    return String(bytes).intern()
}
