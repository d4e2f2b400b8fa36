/*
 * Finds installed applications by walking two root directories, one fixed and one under the user's
 * home, and passes each matching install directory to the base scanner. All directory and file
 * names come from a string table that the companion object builds once. A product code gets a
 * suffix when a file inside the install matches a pattern.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerMac(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {
  override fun scan() {
    Logger.info(strings[5])

    scanDirectory(File(strings[14]))
    scanDirectory(StandardPaths.home / strings[13])
  }

  private fun scanDirectory(dir: File, goDeeper: Boolean = true) {
    // A null listing becomes empty, and the filter keeps only directories.
    dir.listFiles { file -> file.isDirectory }.orEmpty().forEach { file ->
      if (file.name.endsWith(strings[4])) {
        if (canBeIntelliJApplicationName(file.name)) {
          scanApplicationByInstallDir(file.canonicalPath)
        }
      } else if (!Files.isSymbolicLink(file.toPath()) && goDeeper) {
        scanDirectory(file, false)
      }
    }
  }

  override fun augmentProductCode(code: String, path: String): String {
    // Any failure while reading or matching the file returns the code unchanged.
    return try {
      val infoFile = File(path) / strings[12] / strings[6]

      if (arm64Regex.containsMatchIn(infoFile.readText())) {
        code + strings[2]
      } else {
        code
      }
    } catch (t: Throwable) {
      code
    }
  }

  private val arm64Regex = Regex(strings[9])

  companion object {
    private val strings: Array<String>

    init {
      // Decodes two encoded tables made of length-prefixed segments
      val table = arrayOfNulls<String>(15)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var segmentLength = 6
      var key = 73
      var index = -1
      var secondPart = false
      while (true) {
        index++
        val segment = encoded.substring(index, index + segmentLength)
        table[count++] = decode(key, toChars(segment))
        index += segmentLength
        // After the fixed-length first segment, the character that follows each segment gives the
        // length of the next one.
        if (index < length) {
          segmentLength = encoded[index].code
          continue
        }
        if (secondPart) {
          break
        }
        encoded = ""
        length = encoded.length
        segmentLength = 12
        // The second table uses its own key and its own first-segment length.
        key = 91
        index = -1
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character segment gets an extra xor before decoding.
        chars[0] = (chars[0].code xor 0x64).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 42
          1 -> 84
          2 -> 112
          3 -> 57
          4 -> 8
          5 -> 92
          else -> 100
        }
        // Each character is xored with the key combined with one of seven masks, chosen by its
        // position modulo 7.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
