package com.jetbrains.toolbox

// String table of this file, decoded once when the file class is loaded.
private val decodedStrings: Array<String> = decodeStrings()

@JvmField
val LATEST_SYMLINK: String = decodedStrings[0]
@JvmField
val APPLICATIONS_SUBDIRECTORY: String = decodedStrings[1]

private fun decodeStrings(): Array<String> {
  val result = Array(2) { "" }
  val encoded = ""
  var index = 0
  var chunkLength = 6
  var position = 0
  while (true) {
    result[index++] = decodeString(10, toKeyedChars(encoded.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= encoded.length) {
      break
    }
    chunkLength = encoded[position].code
    position++
  }
  return result
}

private fun toKeyedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x44).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 98
      1 -> 96
      2 -> 118
      3 -> 17
      4 -> 83
      5 -> 8
      else -> 68
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
