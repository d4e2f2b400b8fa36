/*
 * Holds the Space OAuth settings and endpoint values as properties that read from a private table
 * of strings, decoded once when the object is first used. The table is built by walking encoded
 * blobs chunk by chunk and XOR-decoding each chunk into the next slot.
 */
package com.jetbrains.toolbox.accounts.oauth.space

object SpaceAccountConstants {
  /**
   * Filled once at object initialization; every getter below just indexes this array.
   */
  private val strings: Array<String> = decodeStrings()

  val SPACE_OAUTH_CLIENT_ID: String get() = strings[5]
  val SPACE_OAUTH_SECRET: String get() = strings[4]
  val SPACE_PROFILE_INFO_URL: String get() = strings[0]
  val SPACE_ORGANIZATION_INFO_URL: String get() = strings[6]
  val SPACE_AVATAR_URL: String get() = strings[1]
  val SPACE_OAUTH_REDIRECT_URI: String get() = strings[7]

  /**
   * A new list is built on each access, with strings[3] before strings[2].
   */
  val SPACE_OAUTH_SCOPES: List<String> get() = sequenceOf(strings[3], strings[2]).toList()

  // Decodes the string table: the first part with key 82, the second part with key 40.
  private fun decodeStrings(): Array<String> {
    val result = Array(8) { "" }
    var count = 0
    var blob = ""
    var length = blob.length
    // Each chunk's length is carried by the character just before it; this first length is
    // supplied here, and later ones are read from the blob.
    var chunkLength = ':'.code
    var key = 82
    var index = -1
    var secondPart = false
    while (true) {
      index++
      result[count++] = decode(key, prepare(blob.substring(index, index + chunkLength)))
      index += chunkLength
      if (index < length) {
        chunkLength = blob[index].code
        continue
      }
      if (secondPart) break
      blob = ""
      length = blob.length
      chunkLength = '*'.code
      key = 40
      index = -1
      secondPart = true
    }
    return result
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // Each char is XORed with the key and a value that cycles through seven entries by position,
      // so the same char decodes differently at different offsets.
      chars[i] = (chars[i].code xor (key xor when (i % 7) {
        0 -> 71
        1 -> 95
        2 -> 81
        3 -> 122
        4 -> 82
        5 -> 90
        else -> 115
      })).toChar()
    }
    return String(chars).intern()
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // A one-char chunk gets an extra XOR with 0x73 before the main decode.
    if (chars.size < 2)
      chars[0] = (chars[0].code xor 0x73).toChar()
    return chars
  }
}
