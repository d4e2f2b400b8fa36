/*
 * Prepares the environment map of a ProcessBuilder before its process starts. On Windows the
 * inherited variables are replaced by the current user's environment from Win32Integration, and
 * the inherited map is kept with an error logged if that call throws. On Linux, prefixed variables
 * are rewritten into plain ones or removed. After that, the build version is stored under a fixed
 * key and the caller's additions are applied last, so they override everything. Keys and log texts
 * come from a table that is built once when the object initializes.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {
  private val decodedStrings = decodeStrings()
  private val prefix = decodedStrings[5]
  private val UNSET_ENV_VAR_MAGIC_VALUE = decodedStrings[1]
  private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
    // The keys are copied first because the loop removes and adds entries, and iterating the live
    // key set while doing so would fail.
    val keys = environment.keys.toList()
    keys.forEach {
      if (!it.startsWith(decodedStrings[10])) return@forEach
      val value = environment[it] ?: ""
      // The prefixed entry is dropped in both branches, so only the plain key can remain.
      environment.remove(it)
      val keyName = it.removePrefix(prefix)
      // A value equal to entry 12 of the table deletes the plain variable instead of assigning it.
      if (value == decodedStrings[12]) {
        Logger.info(decodedStrings[4]+keyName)
        environment.remove(keyName)
        return@forEach
      } else {
        Logger.info(decodedStrings[6]+keyName + decodedStrings[11]+value)
        environment[keyName] = value
      }
    }
  }

  fun prepareUserEnvironment(
    builder: ProcessBuilder,
    additionalEnvironment: Map<String, String>
  ): MutableMap<String, String> {
    val environment = builder.environment()
    when {
      OS.isWindows() -> {
        kotlin.runCatching { Win32Integration.getCurrentUserEnvironment() }.onSuccess { userEnvironment ->

          val keysToRemove = environment.keys - userEnvironment.keys
          keysToRemove.forEach { k -> environment.remove(k) }

          userEnvironment.forEach { (key, value) -> environment[key] = value }

          environment.putAll(userEnvironment)
        }.onFailure {
          Logger.error(it, decodedStrings[0] + it.message)
        }
      }
      OS.isLinux() -> {
        unsetCustomizedEnvironmentVariables(environment)
      }
    }
    // This is set after the OS step, so the Windows replacement cannot remove it.
    environment[decodedStrings[7]] = Build.version
    environment.putAll(additionalEnvironment)

    // This is the builder's live map, so edits made through it still reach the started process.
    return environment
  }

  // Builds the string table from its two encoded parts; each piece is preceded by its length.
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(13)
    var count = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = '-'.code
    var index = -1
    var key = 95
    var secondPart = false
    while (true) {
      index++
      val piece = encoded.substring(index, index + chunkLength)
      result[count++] = decodeChars(key, prepareChars(piece))
      index += chunkLength
      if (index < length) {
        chunkLength = encoded[index].code
        continue
      }
      // The second part uses its own key and start length, and the loop ends once both parts are
      // consumed.
      if (secondPart) break
      encoded = ""
      length = encoded.length
      chunkLength = 0x17
      index = -1
      key = 21
      secondPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-char pieces get an extra XOR before the shared decoding.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask cycles through seven values by position and is combined with the part's key.
      val mask = when (i % 7) {
        0 -> 47
        1 -> 60
        2 -> 70
        3 -> 94
        4 -> 94
        5 -> 52
        else -> 86
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
