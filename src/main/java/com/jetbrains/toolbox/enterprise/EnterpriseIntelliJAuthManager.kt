/*
 * Hands an enterprise access token to a locally running IntelliJ instance that asks for it. A
 * request is served only when an enterprise configuration is present and its token matches the
 * token parsed from a detected local application's address. The active enterprise account's token
 * is then fetched and posted as JSON to the request's callback URL, with the callback token in a
 * header. A failed fetch becomes an Error response that is still delivered, while a failed
 * delivery is only logged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.intellij.parseIntelliJLocalAddress
import com.jetbrains.toolbox.util.firstNotNull

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.tinylog.kotlin.Logger

class EnterpriseIntelliJAuthManager(
  val localApplications: LocalApplications,
  val accountManager: AccountManager,
  val enterpriseConfigManager: EnterpriseConfigManager,
  val downloadManager: DownloadManager,
) {
  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    // With encodeDefaults, properties left at their default values are still written into the
    // posted body.
    encodeDefaults = true
  }

  /**
   * Without a solid config the command is dropped silently; otherwise the work runs on the Default
   * dispatcher under a named coroutine.
   */
  suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) =
    if (enterpriseConfigManager.solidConfig.value == null) {
      Unit
    } else {
      withContext(Dispatchers.Default + CoroutineName(strings[19])) {
        handleCommandImpl(request)
      }
    }

  private suspend fun handleCommandImpl(request: EnterpriseIntelliJAuthRequest) {
    // A rejected request gets no callback at all, not even an Error response.
    if (!isTokenRequestValid(request)) return
    val response = grabEnterpriseToken()
    deliverResponse(request, response)
  }

  private suspend fun isTokenRequestValid(request: EnterpriseIntelliJAuthRequest): Boolean {
    // The config is checked again here because it is read afresh after the dispatcher switch.
    if (enterpriseConfigManager.solidConfig.value == null) return false

    // This suspends until initial detection has run, so a request arriving at startup is not
    // compared against an empty list.
    localApplications.awaitInitialDetection()
    val locals = localApplications.localItems.value
    // The first match wins, and applications whose address does not parse are skipped.
    for (local in locals) {
      val parsed = local.parseIntelliJLocalAddress()
      if (parsed != null && request.token == parsed.token) {
        Logger.debug("${strings[22]}$local")
        return true
      }
    }
    // The request token is a credential, so it is not written to the log
    Logger.debug("${strings[2]}<redacted>${strings[17]}${locals.size}${strings[8]}")
    return false
  }

  internal suspend fun grabEnterpriseToken(): EnterpriseIntelliJAuthResponse {
    return try {
      val enterpriseAccountProvider = accountManager.enterprise
      // This waits up to 30000 ms for the active account to become non-null. On timeout, error
      // throws, and the catch below turns that into an Error response.
      val enterpriseAccount = withTimeoutOrNull(30000L) {
        enterpriseAccountProvider.activeAccount.firstNotNull()
      } ?: error(strings[0])
      val token = withContext(downloadManager.createSession()) {
        enterpriseAccountProvider.getToken(enterpriseAccount.id)
      }
      EnterpriseIntelliJAuthResponse.Success(
        token = token.accessToken,
        expiresAt = token.expiresAt,
      )
    } catch (e: Throwable) {
      Logger.warn(e, "${strings[4]}${e.message}")
      EnterpriseIntelliJAuthResponse.Error(
        error = "${strings[6]}${e.message}"
      )
    }
  }


  private suspend fun deliverResponse(req: EnterpriseIntelliJAuthRequest, resData: EnterpriseIntelliJAuthResponse) {
    try {
      // The base type is given explicitly so the serializer for EnterpriseIntelliJAuthResponse is
      // used rather than that of the concrete subtype.
      val body = json.encodeToString<EnterpriseIntelliJAuthResponse>(resData)
      val request = Request.Builder()
        .post(body.toRequestBody(strings[13].toMediaType()))
        .url(req.callbackUrl)
        .header(strings[20], Build.userAgent)
        .header(strings[23], req.callbackToken)
        .header(strings[10], strings[16])
        .build()
      val call = downloadManager.createSession().httpClient.newCall(request)
      val response = call.await()
      if (response.isSuccessful) {
        Logger.info(strings[14])
        return
      }

      // For a non-success status, the URL, status code and body text are logged, and the response
      // is closed afterwards.
      response.use {
        Logger.info(
          "${strings[1]}${request.url}${strings[18]}${response.code}${strings[7]}${
            response.body?.use { body -> body.charStream().use { it.readText() } }
          }"
        )
      }
    } catch (e: Throwable) {
      // Delivery failures end here, so the caller never sees them.
      Logger.warn(e, "${strings[21]}${e.message}")
    }
  }

  companion object {
    // Texts used by this class, decoded once from packed segments, each prefixed by its length
    private val strings: Array<String> = unpackStrings()

    /**
     * Each packed block is read as consecutive segments, where every segment after the first is
     * preceded by one character whose code is its length. After the first block ends, a second
     * block is read with its own starting length and key, filling the 24-entry table in order.
     */
    private fun unpackStrings(): Array<String> {
      val table = arrayOfNulls<String>(24)
      var count = 0
      var packed = ""
      var segmentLength = 36
      var key = 46
      var pos = -1
      while (true) {
        pos++
        table[count++] = decode(key, toChars(packed.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < packed.length) {
          segmentLength = packed[pos].code
          continue
        }
        if (key == 2) break
        // The second packed block uses its own first length and key
        packed = ""
        segmentLength = 38
        key = 2
        pos = -1
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * A one-character segment gets an extra XOR with 0x3f before the regular decoding.
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3f).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask chosen by index modulo 7; for
     * example, with key 2 at index 1 the mask is 95, so the character is XORed with 2 xor 95 = 93.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 24
          1 -> 95
          2 -> 107
          3 -> 60
          4 -> 2
          5 -> 54
          else -> 63
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
