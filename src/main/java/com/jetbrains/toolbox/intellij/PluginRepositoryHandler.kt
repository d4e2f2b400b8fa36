/*
 * Maps request paths that begin with a handler's prefix onto that handler's target URL, and
 * supplies its authorization value on demand. mapUrl normalizes the path, requires the prefix and
 * appends the remainder to targetUrl. authToken calls the supplied lambda on every read. Lookup
 * strings come from a table decoded once in the companion init.
 */
package com.jetbrains.toolbox.intellij

import java.util.UUID

/**
 * When no prefix is passed, a random UUID string is used, so handlers get distinct prefixes by
 * default.
 */
class PluginRepositoryHandler(
  val feedItemInfo: String,
  val targetUrl: String,
  private val authorizationHeaderValue: () -> String?,
  private val handlerPrefixNoSlashes: String = UUID.randomUUID().toString().replace("", "")
) {
  companion object {
    private val decryptedStrings: Array<String> = Array(9) { "" }

    init {
      val count = decodeBlob("", '\u0004'.code, 12, decryptedStrings, 0)
      decodeBlob("", '\u0018'.code, 109, decryptedStrings, count)
    }

    // Each chunk of the blob is followed by a char holding the length of the next chunk.
    private fun decodeBlob(blob: String, firstChunkLength: Int, key: Int, target: Array<String>, start: Int): Int {
      var count = start
      var chunkLength = firstChunkLength
      var index = 0
      while (true) {
        // Decodes one chunk per slot and skips the length char after each chunk, returning the
        // next free slot index.
        target[count++] = decodeChars(key, prepareChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= blob.length) {
          return count
        }
        chunkLength = blob[index].code
        index++
      }
    }

    /**
     * Only single-char chunks get this extra XOR before decodeChars.
     */
    private fun prepareChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x29).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 121
          1 -> 46
          2 -> 18
          3 -> 39
          4 -> 68
          5 -> 62
          else -> 41
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  val handlerPrefix = "${handlerPrefixNoSlashes}"

  /**
   * The value is not cached, so each request calls the supplier again and sees any failure or
   * change.
   */
  val authToken: String?
    get() = authorizationHeaderValue()

  /**
   * Returns null when requestUrl is null, or when the path does not start with
   * handlerPrefixNoSlashes after its slashes are trimmed and every match of the
   * decryptedStrings[1] pattern is removed. The match is a plain startsWith, so prefix "abc" also
   * accepts "abcd/x", which leaves "d/x".
   */
  fun mapUrl(requestUrl: String?): String? =
    requestUrl?.trim('/')
        ?.replace(Regex(decryptedStrings[1]), "")
        ?.let { it.trimPrefixOrNull(handlerPrefixNoSlashes)?.trim('/') }
        ?.let { path -> "${targetUrl.trimEnd('/')}${path}" }

  override fun toString(): String = "${decryptedStrings[2]}$feedItemInfo $targetUrl${decryptedStrings[0]}$handlerPrefix"

  /**
   * Returns null rather than the unchanged string, so mapUrl can tell a path that does not match
   * apart from one that does.
   */
  private fun String.trimPrefixOrNull(prefix: String): String? =
    if(startsWith(prefix)) {
      substring(prefix.length)
    } else {
      null
    }
}
