/*
 * Shuts the application down through exitGracefully when invoked as a suspending operator, passing
 * the statistics manager and the second entry of a string table. The companion object builds that
 * table once: decodeTable cuts packed text into length-prefixed chunks, and decode XORs each
 * chunk's characters with the key combined with a mask that cycles through seven values.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.exitGracefully
import kotlinx.coroutines.CoroutineScope

internal class TrayIconExitAction(private val statisticsManager: StatisticsManagerImpl) {
  suspend operator fun invoke(coroutineScope: CoroutineScope) {
    exitGracefully(statisticsManager, strings[1])
  }

  companion object {
    private val strings: Array<String> = decodeTable("", 77)

    // Splits a packed string into length-prefixed chunks and decodes each chunk
    private fun decodeTable(packed: String, key: Int): Array<String> {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val length = packed.length
      // The first chunk has no prefix, so its length is fixed at '/'.code (47), and each later
      // length is read from the character just before that chunk.
      var chunkLength = '/'.code
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        chunkLength = packed[offset].code
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x36).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 102
          1 -> 15
          2 -> 57
          3 -> 121
          4 -> 44
          5 -> 28
          else -> 54
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
