/*
 * Removes locally installed builds: each item whose install directory is not among the directories
 * to keep is handed to its own removal action, which shares one progress object and calls back
 * with the removed item. Failures are logged and collected rather than stopping the loop, and
 * after all items are tried any collected errors are passed together to errorResult. Log text
 * comes from a string table built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * A directory is kept when a File built from the item's installDir equals an entry in latestDirs;
 * File equality compares path strings without resolving them.
 */
internal class ApplicationCleanUpAction(
  private val items: List<LocalFeedItem>,
  private val latestDirs: List<File>,
  private val onRemoveCallback: suspend (item: LocalFeedItem) -> Unit,
  private val progress: ActionProgress
) {
  companion object {
    // Strings are stored encrypted and decoded once when the class is loaded.
    private val stringTable: Array<String> = decodeStringTable()

    /**
     * Fills a nine-slot table, one entry per chunk; after each chunk the next character gives the
     * following chunk's length, and a second pass restarts with its own key and length.
     */
    private fun decodeStringTable(): Array<String> {
      val table = arrayOfNulls<String>(9)
      var index = 0
      var data = ""
      var chunkLength = 62
      var key = 55
      var position = -1
      var secondPart = false
      while (true) {
        position++
        table[index++] = decodeChars(key, prepareChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) break
        data = ""
        chunkLength = 10
        key = 80
        position = -1
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * Arrays with fewer than two characters get an extra XOR on their only character.
     */
    private fun prepareChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x77).toChar()
      }
      return chars
    }

    /**
     * XORs each character with the key combined with a mask that cycles through seven values by
     * index mod 7.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 110
          1 -> 56
          2 -> 81
          3 -> 75
          4 -> 7
          5 -> 45
          else -> 119
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  suspend fun start() {
    val errors = ArrayList<Throwable>()
    for (item in items) {
      val currentInstallationDirPath = File(item.installDir)
      if (latestDirs.contains(currentInstallationDirPath)) {
        Logger.info("${stringTable[6]}${item.feedItem.presentableFullNameAndVersion}${stringTable[0]}")
        continue
      }

      Logger.info("${stringTable[5]}$item")
      // Catching per item lets the remaining items still be processed after one removal throws.
      try {
        ApplicationRemoveBuildAction(
          item = item,
          callback = { onRemoveCallback(item) },
          progress = progress
        ).start()
      } catch (throwable: Throwable) {
        Logger.warn("${stringTable[3]}${item.installDir}${throwable.message}")
        errors.add(throwable)
      }
    }

    if (errors.isEmpty()) return

    errorResult(errors)
  }
}
