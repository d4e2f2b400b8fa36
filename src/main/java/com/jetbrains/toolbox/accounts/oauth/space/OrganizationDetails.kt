package com.jetbrains.toolbox.accounts.oauth.space

/**
 * Details of a Space organization.
 *
 * @property name the name of the organization
 * @property logoUrl the url to the logo of the organization
 */
data class OrganizationDetails(
  val name: String,
  val logoUrl: String?
) {
  override fun toString() = strings[1] + name + strings[3] + logoUrl

  private companion object {
    private val strings: Array<String> = decodeStrings()

    // Decodes the string table: the first part with key 63, the second part with key 61.
    private fun decodeStrings(): Array<String> {
      val result = Array(4) { "" }
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 4
      var key = 63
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
        chunkLength = 4
        key = 61
        index = -1
        secondPart = true
      }
      return result
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor when (i % 7) {
          0 -> 46
          1 -> 76
          2 -> 95
          3 -> 117
          4 -> 61
          5 -> 118
          else -> 32
        })).toChar()
      }
      return String(chars).intern()
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2)
        chars[0] = (chars[0].code xor 0x20).toChar()
      return chars
    }
  }
}
