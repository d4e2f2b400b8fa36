package com.jetbrains.toolbox.intellij

// Decodes the length-prefixed, XOR-encoded string table of this file.
private val decodedStrings: Array<String> = run {
  val strings = Array<String>(2) { "" }
  var index = 0
  val data = ""
  val length = data.length
  var chunkLength = 13
  var position = -1
  while (true) {
    position += 1
    val decoded = run {
      val key = 106
      val chars = data.substring(position, position + chunkLength).toCharArray()
      if (chars.size < 2) {
        chars[0] = chars[0].code.xor(0x7a).toChar()
      }
      val charCount = chars.size
      var charIndex = 0
      while (charIndex < charCount) {
        chars[charIndex] = (chars[charIndex].code.xor(key.xor(
          when (charIndex % 7) {
            0 -> 95
            1 -> 91
            2 -> 14
            3 -> 99
            4 -> 106
            5 -> 77
            else -> 122
          }
        ))).toChar()
        charIndex++
      }
      String(chars).intern()
    }
    strings[index] = decoded
    index += 1
    position += chunkLength
    if (position >= length) break
    chunkLength = data[position].code
  }
  strings
}
private val TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR: String = decodedStrings[0]
private val TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR: String = decodedStrings[1]
