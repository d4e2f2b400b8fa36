package com.jetbrains.toolbox

// Strings of this file are stored in encoded, length-prefixed segments and decoded on first use.
private val strings: Array<String> = run {
  val result = arrayOfNulls<String>(13)
  var count = 0
  fun unpack(data: String, firstLength: Int, key: Int) {
    var position = -1
    var length = firstLength
    while (true) {
      position++
      result[count++] = decodeString(key, toKeyedChars(data.substring(position, position + length)))
      position += length
      if (position >= data.length) break
      length = data[position].code
    }
  }
  unpack("", 3, 7)
  unpack("", 16, 44)
  @Suppress("UNCHECKED_CAST")
  result as Array<String>
}

/** Constants */
private val FLEET_PAGE = strings[12]

private fun platformPath(macDir: String, winVar: String, winSub: String, xdgVar: String, xdgDfl: String, xdgSub: String): String {
  val home = System.getProperty(strings[1])
  return when {
    OS.isMac() -> home + strings[4] + macDir + strings[8]
    OS.isWindows() -> (System.getenv(winVar).let { if (it != null && it.isNotEmpty()) it else home + strings[3] + (if (winVar.startsWith(strings[7])) strings[10] else strings[5]) } + strings[6])
      .let { if (winSub.isNotEmpty()) it + "" + winSub else it }
    OS.isLinux() -> (System.getenv(xdgVar).let { if (it != null && it.isNotEmpty()) it else home + "" + xdgDfl } + strings[11])
      .let { if (xdgSub.isNotEmpty()) it + "" + xdgSub else it }
    else -> error(strings[9])
  }
}

private fun toKeyedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x28).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 5
      1 -> 115
      2 -> 7
      3 -> 26
      4 -> 83
      5 -> 23
      else -> 40
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
