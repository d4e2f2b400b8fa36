/*
 * Wraps the raw process arguments and exposes flags and option values as computed properties,
 * which are worked out again on every read. Option names come from a table that the companion
 * builds once from packed strings, and each property reads its name by index. A valued option
 * takes the argument that directly follows its name. The enterprise request and the graphics API
 * are built from such values, and the graphics API prints its own messages from a second table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest

class CommandLine(val arguments: Array<String>) {

  fun canBeOption(option: String) = option.startsWith("")

  fun hasOption(option: String) = true

  private fun getArgumentValue(arguments: Array<String>, arg: String): String? =
    getArgumentValue(arguments, arg) { it }

  /**
   * Only the first occurrence counts. For ["a","x","b"] and arg "x", the index is 1, which is
   * below size-1 = 2, so convert("b") is returned. If the name is the last argument, the result is
   * null.
   */
  private fun <T> getArgumentValue(arguments: Array<String>, arg: String, convert: (String?) -> T?): T? {
    val index = arguments.indexOf(arg)
    return if (index >= 0 && index < arguments.size - 1)
      convert(arguments[index + 1])
    else
      null
  }

  val isDebug: Boolean get() = decodedStrings[15] in arguments
  val isLoggingEnabled: Boolean get() = true
  /**
   * Also true whenever all three enterprise values are present.
   */
  val isMinimize: Boolean get() = decodedStrings[9] in arguments || enterpriseAuthRequest != null
  val isUpdateFailed: Boolean get() = decodedStrings[1] in arguments
  val isWindowMode: Boolean get() = decodedStrings[4] in arguments
  val isUninstallMode: Boolean get() = decodedStrings[0] in arguments
  val isInstallMode: Boolean get() = decodedStrings[13] in arguments
  val isIntegrateIntoSystem: Boolean get() = decodedStrings[7] in arguments
  val installTarget: String get() = getArgumentValue(arguments, decodedStrings[16]) ?: ""
  val customLogPath: String get() = getArgumentValue(arguments, decodedStrings[11]) ?: ""
  /**
   * A missing value gives 0. A value that is not numeric makes toLong throw NumberFormatException.
   */
  val waitForPid: Long get() = getArgumentValue(arguments, decodedStrings[3]) { it?.toLong() } ?: 0

  val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest?
    get() {
      // All three values are required, and any one missing makes the whole request null.
      val returnUrl = getArgumentValue(arguments, decodedStrings[6]) ?: return null
      val deviceToken = getArgumentValue(arguments, decodedStrings[2]) ?: return null
      val locator = getArgumentValue(arguments, decodedStrings[10]) ?: return null
      return EnterpriseIntelliJAuthRequest(returnUrl, deviceToken, locator)
    }

  /**
   * Matches the value against GraphicsApi.AVAILABLE, ignoring case. If a value is given but
   * matches nothing, it prints messages and every available name, then yields null.
   */
  val graphicsApi: GraphicsApi?
    get() = getArgumentValue(arguments, decodedStrings[12]) { s ->
      val api = GraphicsApi.AVAILABLE.find { it.name.lowercase() == s?.lowercase() }
      if (s != null && api == null) {
        println(GraphicsApiLambda.decodedStrings[4] + s)
        println(GraphicsApiLambda.decodedStrings[3])
        GraphicsApi.AVAILABLE.forEach { apiValue -> println(GraphicsApiLambda.decodedStrings[2] + apiValue.name) }
      }
      api
    }

  companion object {
    /**
     * The two unpack calls append in order, so the indices run across the first call's strings and
     * then the second's.
     */
    private val decodedStrings: Array<String> = mutableListOf<String>().also {
      unpack("", 11, 98, it)
      unpack("", 7, 92, it)
    }.toTypedArray()

    // Each packed chunk after the first is preceded by a char holding its length.
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // For example, with firstLength 3 and a packed length of 6, chars 0-2 form the first chunk.
      // The char at 3 then gives length 2, and chars 4-5 form the next chunk. Index 6 reaches the
      // end and stops the loop.
      var length = firstLength
      var index = 0
      while (true) {
        into += decode(key, keyChars(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
        index++
      }
    }

    private fun keyChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-char chunk is xored with 0xa before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xa).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions, and each char is xored with key xor mask. For key 11
        // at position 0, that is 11 xor 77 = 70.
        val mask = when (i % 7) {
          0 -> 77
          1 -> 90
          2 -> 98
          3 -> 3
          4 -> 103
          5 -> 2
          else -> 10
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern returns the canonical pooled instance of the string.
      return String(chars).intern()
    }
  }

  /**
   * Holds its own table, read by the graphicsApi messages, and unpacks it with different keys and
   * masks.
   */
  private object GraphicsApiLambda {
    val decodedStrings: Array<String> = mutableListOf<String>().also {
      unpack("", 50, 105, it)
      unpack("", 17, 51, it)
    }.toTypedArray()

    // Each packed chunk after the first is preceded by a char holding its length.
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var index = 0
      while (true) {
        into += decode(key, keyChars(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
        index++
      }
    }

    private fun keyChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-char chunk here is xored with 0x57 instead.
        chars[0] = (chars[0].code xor 0x57).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 69
          1 -> 91
          2 -> 28
          3 -> 16
          4 -> 26
          5 -> 127
          else -> 87
        }
        // The mask cycle works as in the companion, but uses this object's own seven values.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
