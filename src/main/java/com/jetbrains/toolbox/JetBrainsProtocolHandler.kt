/*
 * Sends a protocol URL to the first registered handler that accepts it. The string is parsed as a
 * URI, its scheme is compared with a table entry, and the handler list is searched in order. Each
 * failed step logs a message and returns without throwing. The companion builds this class's own
 * string table with the chunked XOR scheme, using its own keys and masks.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.net.URI

class JetBrainsProtocolHandler(private val protocolHandlers: List<ProtocolHandler>) {
  suspend fun handle(protocolUrl: String) {
    // Any Throwable from parsing, not only a syntax error, is logged as a warning with its message
    // and ends the call.
    val uri = try {
      URI(protocolUrl)
    } catch (e: Throwable) {
      Logger.warn("${STRINGS[4]}${e.message}")
      return
    }
    // The comparison is exact and case-sensitive, and a URI without a scheme gives null, so it
    // also fails the check.
    if (uri.scheme != STRINGS[0]) {
      Logger.info("${STRINGS[2]}${uri.scheme}")
      return
    }
    // List order sets priority: when several handlers accept the URI, only the first one runs.
    val handler = protocolHandlers.firstOrNull { it.canHandle(uri) }
    if (handler == null) {
      Logger.error("${STRINGS[1]}$protocolUrl")
      return
    }
    // Suspends until the chosen handler finishes, and its exceptions reach the caller.
    handler.handle(uri)
  }

  private companion object {
    // Encoded string table, decoded once when the class is loaded
    val STRINGS: Array<String> = decodeStrings()

    // Splits the packed literals into length-prefixed chunks and decodes each one
    fun decodeStrings(): Array<String> {
      // Five slots, one for each index from 0 to 4 used in handle.
      val result = arrayOfNulls<String>(5)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunkLength = 9
      var offset = -1
      var key = 56
      var secondPart = false
      while (true) {
        offset++
        result[count++] = decodeString(key, maskFirst(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = packed[offset].code
          continue
        }
        if (secondPart) {
          break
        }
        packed = ""
        length = packed.length
        chunkLength = 16
        offset = -1
        key = 78
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    fun maskFirst(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5f).toChar()
      }
      return chars
    }

    fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 97
          1 -> 44
          2 -> 118
          3 -> 99
          4 -> 36
          5 -> 117
          else -> 95
        }
        // Uses the pass key combined with the mask cycle; for example, key 56 at index 0 XORs with
        // 56 xor 97 = 89.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
