/*
 * Checks a user-entered Space instance address and returns it reduced to scheme, host and a
 * non-default port. verify trims the input, adds a prefix if needed, parses it with OkHttp, builds
 * the base address, then requests a path on it through a new download session. Any failure
 * surfaces as InvalidUrlException with a specific UrlError, after a warning is logged. All literal
 * text comes from the decoded table in the companion.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.UrlError
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class SpaceInstanceVerifier(
  private val downloadManager: DownloadManager
) {

  /**
   * Validates if the space instance url is valid.
   *
   * @param instanceUrl the space instance url the user has input
   * @return the instance url reduced to scheme, host and port
   * @throws InvalidUrlException if the url is malformed, could not be reached or is not a valid space instance
   */
  suspend fun verify(instanceUrl: String): String {
    // Input that starts with neither strings[8] nor strings[1] gets strings[3] prepended before
    // parsing.
    val trimmedUrl = instanceUrl.trim().let { url ->
      if (!url.startsWith(strings[8]) && !url.startsWith(strings[1])) strings[3] + url else url
    }

    // An InvalidUrlException is logged and rethrown unchanged so its specific error survives. Any
    // other Throwable, such as a parse error from toHttpUrl, becomes INVALID_URL.
    try {
      val baseUrl = retrieveDomain(trimmedUrl.toHttpUrl())
      verifySpaceUrl(baseUrl)
      return baseUrl
    } catch (e: InvalidUrlException) {
      Logger.warn(strings[12] + trimmedUrl + strings[5] + e.message)
      throw e
    } catch (e: Throwable) {
      Logger.warn(strings[10] + trimmedUrl + strings[0] + e.message)
      throw InvalidUrlException(UrlError.INVALID_URL)
    }
  }

  private suspend fun verifySpaceUrl(baseUrl: String) {
    val url = baseUrl + strings[4]
    val downloadSession = downloadManager.createSession()
    // Only NotConnected and Failed reject the address; every other result is accepted as a valid
    // instance.
    when (downloadSession.getAsync(url, 1024L).first) {
      is DownloadResult.NotConnected -> throw InvalidUrlException(UrlError.UNAVAILABLE_SERVER)
      is DownloadResult.Failed -> throw InvalidUrlException(UrlError.INVALID_INSTANCE)
      else -> return
    }
  }

  private fun retrieveDomain(httpUrl: HttpUrl): String {
    val domain = httpUrl.scheme + strings[2] + httpUrl.host
    // The port is kept only when it differs from the scheme's default. For example, https on 443
    // yields just scheme, separator and host, while port 8443 appends ":8443". Path and query are
    // always dropped.
    return if (httpUrl.port == HttpUrl.defaultPort(httpUrl.scheme)) domain else "$domain:${httpUrl.port}"
  }

  private companion object {
    private val strings: Array<String> = decodeStrings()

    // Decodes the string table: the first part with key 74, the second part with key 43.
    private fun decodeStrings(): Array<String> {
      // The table holds thirteen entries.
      val result = Array(13) { "" }
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 3
      var key = 74
      var index = -1
      var secondPart = false
      while (true) {
        index++
        result[count++] = decode(key, prepare(blob.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
          chunkLength = blob[index].code
          continue
        }
        if (secondPart) break
        blob = ""
        length = blob.length
        chunkLength = '/'.code
        key = 43
        index = -1
        secondPart = true
      }
      return result
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // This uses the same positional XOR as the other tables, with this class's own seven
        // values.
        chars[i] = (chars[i].code xor (key xor when (i % 7) {
          0 -> 6
          1 -> 85
          2 -> 69
          3 -> 98
          4 -> 90
          5 -> 105
          else -> 127
        })).toChar()
      }
      return String(chars).intern()
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2)
        chars[0] = (chars[0].code xor 0x7f).toChar()
      return chars
    }
  }
}
