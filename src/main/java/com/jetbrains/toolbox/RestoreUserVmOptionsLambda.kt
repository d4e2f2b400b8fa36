/*
 * Function object that removes one system property from a VmOptionsEditor. The property name comes
 * from a two-entry table that is unpacked when the object initializes. It uses the same
 * chunk-length walk and period-7 XOR as the settings file, but with its own seed, keys and first
 * chunk length.
 */
package com.jetbrains.toolbox

private object RestoreUserVmOptionsLambda : (VmOptionsEditor) -> Unit {
  // Packed string table; every chunk after the first is prefixed by its length as a character.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(2)
    var count = 0
    val packed = ""
    var chunkLength = 6
    var position = -1
    while (true) {
      position++
      table[count++] = decrypt(17, packed.substring(position, position + chunkLength).xor())
      position += chunkLength
      if (position >= packed.length) break
      chunkLength = packed[position].code
    }
    table as Array<String>
  }

  override fun invoke(editor: VmOptionsEditor) {
    // Only the second table entry is used here; the removal changes the editor but does not save
    // it.
    editor.removeSystemProperty(strings[1])
  }

  private fun decrypt(i: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        0 -> 105
        1 -> 1
        2 -> 113
        3 -> 78
        4 -> 79
        5 -> 103
        else -> 58
      }
      chars[index] = (chars[index].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
  }

  private fun String.xor(): CharArray {
    val chars = this.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x3a).toChar()
    }
    return chars
  }
}
