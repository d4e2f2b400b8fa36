package com.jetbrains.toolbox

internal const val BUILDS_NUMBER_TO_SAVE = 5

@JvmField
val FLEET_APPLICATION_TYPE: String = decodeString(12, toKeyedChars(""))

// Strings of this file are stored in encoded form and decoded on first use.
private fun toKeyedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x6d).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 30
      1 -> 95
      2 -> 50
      3 -> 82
      4 -> 23
      5 -> 123
      else -> 109
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
