/*
 * Builds the text of a launcher script for a locally installed feed item, picking a Windows, Linux
 * or Mac variant from the host OS. Each variant finds the executable under the item's install or
 * application directory and throws if it is missing. It then joins a header of build name and
 * current time, the path, and fixed fragments taken by position from STRINGS. STRINGS is decoded
 * once, when the object initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import java.time.LocalDateTime

object OSShellLaunchersGenerator {
    /**
     * Generators read this by fixed index, so any change in chunk order changes every script.
     */
    private val STRINGS: Array<String> = decodeStrings()

    fun generateShellScript(item: LocalFeedItem): String {
      val appName = Build.applicationFullNameVersion
      val currentTime = LocalDateTime.now()
      val creationTimestamp = STRINGS[3] + appName + STRINGS[4] + currentTime
      // Checks run Windows, Linux, then Mac, and the first match wins. Any other host raises
      // IllegalStateException through error.
      return when {
        OS.isWindows() -> generateShellScriptWindows(item, creationTimestamp)
        OS.isLinux() -> generateShellScriptLinux(item, creationTimestamp)
        OS.isMac() -> generateShellScriptMac(item, creationTimestamp)
        else -> error(STRINGS[28])
      }
    }

    private fun generateShellScriptWindows(item: LocalFeedItem, creationTimestamp: String): String {
      // The command is resolved against installDir, and a missing file stops generation before any
      // script text is built.
      val fileName = File(item.installDir).div(item.feedItem.`package`.command)
      if (!fileName.exists()) error(STRINGS[21] + item.feedItem.presentableFullNameAndVersionAndBuild + STRINGS[15] + item.applicationDir)

      val command = Win32Integration.convertArgListToString(listOf(fileName.absolutePath))

      // trimMargin strips each line's leading whitespace up to a '|'. The Linux variant returns
      // its text without this step.
      return (STRINGS[13] + creationTimestamp + STRINGS[10] + command + STRINGS[24]).trimMargin()
    }

    private fun generateShellScriptLinux(item: LocalFeedItem, creationTimestamp: String): String {
      val fileName = File(item.installDir).div(item.feedItem.`package`.command)
      if (!fileName.exists()) {
        error(STRINGS[16] + item.installDir)
      }

      val fullPath = fileName.absolutePath
      return STRINGS[17] + creationTimestamp + STRINGS[8] + fullPath + STRINGS[12]
    }

    private fun generateShellScriptMac(item: LocalFeedItem, creationTimestamp: String): String {
      val type = item.feedItem.`package`.type
      val applicationDir = item.applicationDir

      // For Dmg, the directory must exist and end with a fixed suffix, and a null from PlistHelper
      // becomes an error.
      fun getExecutablePath(): String = when (type) {
        ApplicationPackageType.Dmg -> {
          if (!applicationDir.exists() || !applicationDir.absolutePath.endsWith(STRINGS[6]))
            error(STRINGS[21] + applicationDir)

          val executablePath = PlistHelper.resolveExecutablePath(applicationDir)
            ?: error(STRINGS[26] + applicationDir)

          executablePath.absolutePath
        }

        ApplicationPackageType.Zip -> {
          val pathUnderRootDirectory = getPathUnderRootDirectory(File(item.installDir), item.feedItem.`package`.command)
          // canonicalPath normalizes dot segments and symlinks before the existence check.
          val fileName = pathUnderRootDirectory.canonicalPath
          val executableFile = File(fileName)
          if (!executableFile.exists()) error(STRINGS[20] + fileName + STRINGS[11])
          fileName
        }

        else -> error(STRINGS[23] + type)
      }

      val executablePath = getExecutablePath()
      if (executablePath.isEmpty()) error(STRINGS[1] + applicationDir)

      val version = item.feedItem.majorVersion

      // For example, order 201000 takes the first wrapping and 200999 takes the second.
      val resolvedPath = if (version.order >= 201000) {
        STRINGS[18] + executablePath + STRINGS[14]
      } else {
        STRINGS[22] + executablePath + STRINGS[0]
      }

      return (STRINGS[7] + creationTimestamp + STRINGS[2] + resolvedPath + STRINGS[19]).trimMargin()
    }

    // Each blob holds length-prefixed chunks; every chunk is decoded with the blob's key
    private fun decodeStrings(): Array<String> {
      val strings = arrayOfNulls<String>(29)
      var count = 0
      // After each chunk, the next character gives the following chunk's length. With a first
      // length of 3, the chunk spans 0 to 3, blob[3] is the next length L, and the next chunk
      // spans 4 to 4+L.
      for ((blob, firstChunkLength, key) in listOf(Triple("", 0x17, 103), Triple("", 0x15, 41))) {
        var chunkLength = firstChunkLength
        var index = -1
        while (true) {
          index++
          strings[count++] = decode(key, toChars(blob.substring(index, index + chunkLength)))
          index += chunkLength
          if (index >= blob.length) break
          chunkLength = blob[index].code
        }
      }
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-character chunk is XORed with 0x1e before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven positions. With key 103 at i=0, each character is XORed
        // with 103 xor 26 = 125.
        val mask = when (i % 7) {
          0 -> 26
          1 -> 50
          2 -> 9
          3 -> 101
          4 -> 109
          5 -> 100
          else -> 30
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern returns the pooled instance, so equal decoded strings share one object.
      return String(chars).intern()
    }
}
