/*
 * Starts the application. main sets one system property from a three-entry table decoded at load
 * time, then passes the arguments to ToolboxEntry.startToolbox. The table is built as in
 * ToolboxEntry, but with its own key, single-character XOR value and seven-step pattern.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationHandler

/**
 * Process entry point that starts Toolbox.
 */

private val stringTable: Array<String> = decodeTable()

// Each chunk after the first is preceded by a character holding its length.
private fun decodeTable(): Array<String> {
  val b0 = ""
  // Three slots, of which main reads indices 0 and 1.
  val table = arrayOfNulls<String>(3)
  var index = 0
  // Length of the first chunk; each later length comes from the character just before its chunk.
  var chunkLength = 18
  var position = -1
  while (true) {
    position++
    table[index++] = decodeString(127, prepareChars(b0.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= b0.length) break
    chunkLength = b0[position].code
  }
  @Suppress("UNCHECKED_CAST")
  return table as Array<String>
}
@Suppress("unused")
fun main(args: Array<String>) {
  val stringTable = stringTable

  // Set before startToolbox so the property is already in place during startup.
  System.setProperty(stringTable[0], stringTable[1])
  ToolboxEntry.startToolbox(args)
  // Runs after startToolbox returns, and its result is ignored; savedState becomes an empty string
  // only when sharedText is null.
  if (ApplicationHandler.sharedText == null) {
    ToolboxEntry.savedState = ""
  }
}
private fun prepareChars(string: String): CharArray {
  val input = string.toCharArray()
  // One-character chunks are XORed with 91 first.
  if (input.size < 2) input[0] = (91 xor input[0].code).toChar()
  return input
}

private fun decodeString(key: Int, input: CharArray): String {
  for (i in input.indices) {
    val iter = when (i % 7) {
      0 -> 90
      1 -> 27
      2 -> 102
      3 -> 13
      4 -> 18
      5 -> 15
      else -> 91
    }
    // Same masking as in ToolboxEntry: key XOR the cycling value, so key 127 at index 0 gives 127
    // xor 90 = 37.
    input[i] = (input[i].code xor (key xor iter)).toChar()
  }
  return String(input).intern()
}
