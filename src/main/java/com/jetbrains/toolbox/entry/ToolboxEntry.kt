/*
 * Configures logging from a table of strings that is decoded once when the object loads. It then
 * logs startup details and builds the Toolbox services. decodeTable runs decodeChunks over two
 * blobs, splitting each into length-prefixed chunks that pass through prepareChars and
 * decodeString. startToolbox reads the table only by index. savedState is shared with the process
 * entry and changes how much of the environment gets logged, and any failure during startup yields
 * null rather than an exception.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

/**
 * Entry point that configures logging and starts the Toolbox services.
 */
object ToolboxEntry {

  /**
   * Read once at the start of startToolbox; while it is null, every environment entry is logged.
   */
  @JvmStatic
  var savedState: String? = null

  /**
   * Filled eagerly when the object initializes, so a decoding failure surfaces the first time
   * ToolboxEntry is used.
   */
  private val stringTable: Array<String> = decodeTable()

  private fun decodeTable(): Array<String> {
    // Holds 43 slots, and the two decodeChunks calls together must fill every one for the
    // unchecked cast below to leave no nulls.
    val table = arrayOfNulls<String>(43)
    var index = 0
    // The returned index lets the second blob continue filling the table where the first one
    // stopped.
    index = decodeChunks("", 14, 111, table, index)
    decodeChunks("", 3, 52, table, index)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  // Each chunk after the first is preceded by a character holding its length.
  private fun decodeChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    // Starts at -1 so the increment at the top of the first pass lands on the first chunk; on
    // later passes that increment steps over the length character.
    var position = -1
    while (true) {
      position++
      table[index++] = decodeString(key, prepareChars(blob.substring(position, position + chunkLength)))
      position += chunkLength
      if (position >= blob.length) return index
      // The character's code becomes the next chunk length, so a chunk holds at most 65535
      // characters.
      chunkLength = blob[position].code
    }
  }

  @OptIn(DelicateCoroutinesApi::class)
  @JvmStatic
  fun startToolbox(args: Array<String>): AppNativeApi? {
    val stringTable = stringTable
    val savedState = savedState

    // The outer catch prints to stderr, because the failure may happen before logging is
    // configured.
    return try {
      val commandLine = CommandLine(args)

      Configuration.set(stringTable[9], stringTable[21])
      Configuration.set(stringTable[13], if (commandLine.isDebug) stringTable[42] else stringTable[5])
      Configuration.set(stringTable[8], stringTable[41])
      Configuration.set(stringTable[28], "${System.getProperty(stringTable[37])}${stringTable[38]}")
      Configuration.set(stringTable[32], logsDirectory.div(stringTable[40]).absolutePath)
      Configuration.set(stringTable[3], stringTable[27])
      Configuration.set(stringTable[25], stringTable[14])
      // Installed early so uncaught throwables on any thread are written to the log.
      Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        Logger.error(throwable)
      }
      // Debug mode adds further tinylog settings on top of those above, and the base path differs
      // for snapshot builds.
      if (commandLine.isDebug) {
        Configuration.set(stringTable[11], stringTable[15])
        val debugBase = if (Build.isSNAPSHOT) stringTable[22] else "${System.getProperty(stringTable[6])}${stringTable[23]}"
        Configuration.set(stringTable[0], "${debugBase}${stringTable[4]}")
        Configuration.set(stringTable[33], stringTable[24])
      }

      Logger.info(stringTable[10])
      Logger.info("${Build.applicationFullNameVersionBuildDate}${stringTable[30]}")

      val reportedProperty = System.getProperty(stringTable[36])
      // Falls back to an empty string if reading this property throws.
      val optionalProperty = try {
        System.getProperty(stringTable[34])
      } catch (t: Throwable) {
        ""
      }
      Logger.info("${stringTable[12]}$reportedProperty${stringTable[19]}$optionalProperty")
      val exePath = OS.applicationExecutable.absolutePath
      Logger.info("${stringTable[35]}$exePath")
      Logger.info(stringTable[26])

      // Environment variables whose names match are logged without their values.
      val hiddenValueKeyRegex = Regex(stringTable[39], RegexOption.IGNORE_CASE)
      try {
        // Sorting by key keeps the logged order stable from run to run.
        val sortedEnv = System.getenv().toSortedMap()
        for ((key, value) in sortedEnv) {
          if (key.contains(hiddenValueKeyRegex)) {
            Logger.info("${stringTable[16]}$key${stringTable[20]}")
            if (savedState == null) continue
          }

          Logger.info("$key${stringTable[2]}$value")
          if (savedState != null) break
        }
      } catch (t: Throwable) {
        Logger.error(t)
      }

      Logger.info(stringTable[31])

      // Cleanup runs in the background and is not awaited, so service creation does not wait for
      // it.
      GlobalScope.launch {
        logsDirectory.cleanupLogsFolder()
      }

      // A failure here is logged with its message and returns null from startToolbox directly,
      // bypassing the outer catch.
      val api = try {
        commandLine.createToolboxServices()
      } catch (throwable: Throwable) {
        Logger.error(throwable, stringTable[1] + throwable.message)
        return null
      }
      Logger.info(stringTable[17])
      api
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
      null
    }
  }

  private fun prepareChars(string: String): CharArray {
    val input = string.toCharArray()
    // A one-character chunk gets an extra XOR with 100 before the shared decoding step.
    if (input.size < 2) input[0] = (100 xor input[0].code).toChar()
    return input
  }

  /**
   * Each character is XORed with key XOR a value that cycles every seven positions; for key 111 at
   * index 7, the mask is 111 xor 93 = 50. The result is interned.
   */
  private fun decodeString(key: Int, input: CharArray): String {
    for (i in input.indices) {
      val iter = when (i % 7) {
          0 -> 93
          1 -> 40
          2 -> 26
          3 -> 75
          4 -> 63
          5 -> 85
          else -> 100
      }
      input[i] = (input[i].code xor (key xor iter)).toChar()
    }
    return String(input).intern()
  }

}
