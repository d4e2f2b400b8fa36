/*
 * Walks a directory tree, adding each file's size and a count of files into atomic counters that
 * the caller owns. On the first entry that cannot be read it logs a warning, sets the caller's
 * failure flag and ends the walk. The caller should check the flag before trusting the totals.
 */
package com.jetbrains.toolbox.util

import org.tinylog.kotlin.Logger
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// Adds up the size and count of visited files; stops the walk on the first file that cannot be read.
class DirectorySizeVisitor(private val size: AtomicLong, private val files: AtomicInteger, private val failed: AtomicBoolean) :
    SimpleFileVisitor<Path>() {
  /**
   * The size comes from the attributes the walker has already read, so no file is opened here.
   */
  override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
    // Atomic counters let more than one walk add into the same totals.
    size.addAndGet(attrs.size())
    files.incrementAndGet()
    return FileVisitResult.CONTINUE
  }

  /**
   * TERMINATE stops the walk at once, so when failed is true the size and count cover only the
   * files visited so far.
   */
  override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
    // The message joins two entries of strings with the path and the exception's text.
    Logger.warn(exc, strings[5] + file + strings[1] + exc.message)
    failed.set(true)
    return FileVisitResult.TERMINATE
  }

  companion object {
    /**
     * Holds six texts filled once by init; this class reads indices 1 and 5.
     */
    private val strings: Array<String>

    /**
     * Only a single-character array is masked, with 0x73; longer input is returned unchanged.
     */
    private fun toMaskedChars(s: String): CharArray {
      val charArray = s.toCharArray()
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 0x73).toChar()
      }
      return charArray
    }

    /**
     * Each char is XORed with key XOR a constant picked by index % 7; for example, index 8 gives 8
     * % 7 = 1, so the constant is 120.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] =
          (chars[index].code xor (key xor when (index % 7) {
            0 -> 35
            1 -> 120
            2 -> 106
            3 -> 48
            4 -> 15
            5 -> 52
            else -> 115
          })).toChar()
      }
      return String(chars).intern()
    }

    init {
      val decoded = arrayOfNulls<String>(6)
      var index = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 4
      var pos = -1
      outer@ while (true) {
        var key = 123
        pos++
        var chunk = encoded.substring(pos, pos + chunkLength)
        var phase = -1
        while (true) {
          val value = decodeString(key, toMaskedChars(chunk))
          if (phase == 0) {
            decoded[index++] = value
            pos += chunkLength
            if (pos < length) {
              chunkLength = encoded[pos].code
            } else {
              break@outer
            }
          } else {
            decoded[index++] = value
            pos += chunkLength
            if (pos < length) {
              chunkLength = encoded[pos].code
              continue@outer
            }
            encoded = ""
            length = encoded.length
            chunkLength = 4
            pos = -1
          }
          key = 83
          pos++
          chunk = encoded.substring(pos, pos + chunkLength)
          phase = 0
        }
      }

      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }
  }
}
