/*
 * Builds one OkHttpClient per session and uses it for form posts, JSON posts and GET downloads,
 * each of which returns a DownloadResult paired with the body bytes. Construction attaches the
 * connectionPool and executorService values, limits the client to HTTP/1.1, applies the proxy from
 * the current settings, installs the certificate manager's SSL context when one exists, and adds a
 * disk cache. Request failures are caught and returned as a result with an empty byte array
 * instead of being thrown. Log and error text comes from the companion's messages array, filled
 * once when the class loads.
 */
package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector

class DownloadSessionImpl(
  private val settingsManager: SettingsManager,
  private val certificateManager: CertificateManager,
  downloadManager: DownloadManager
) : AbstractCoroutineContextElement(DownloadSession), DownloadSession {

  override val httpClient: OkHttpClient

  init {
    val builder = OkHttpClient.Builder().connectionPool(connectionPool).protocols(listOf(Protocol.HTTP_1_1))
    // The proxy settings are read once here, so later changes to the settings do not reach this
    // client. The cache lives in the download directory and is capped at 50,000,000 bytes.
    httpClient = setupProxy(builder.dispatcher(Dispatcher(executorService))).retryOnConnectionFailure(true)
      .setupTrustedCertificates()
      .cache(Cache(downloadManager.downloadDirectory, 50_000_000)).build()
  }

  /**
   * Each map entry becomes one form field. The optional authorization goes to createNewRequest,
   * and makeCall handles sending and error mapping.
   */
  override suspend fun post(url: String, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray> {
    val formBuilder = FormBody.Builder()
    query.forEach {
      formBuilder.add(it.key, it.value)
    }
    val body = formBuilder.build()

    return makeCall(
      createNewRequest(url, authorization).post(body), url)
  }

  /**
   * Sends the object's JSON text without authorization. The media type string comes from
   * messages[7].
   */
  override suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray> {
    return makeCall(
      createNewRequest(url, null).post(
        json.toString().toRequestBody(messages[7].toMediaType())
      ),
      url
    )
  }

  private suspend fun makeCall(builder: Request.Builder, url: String): Pair<DownloadResult, ByteArray> {
    val empty = ByteArray(0)
    val response: Response
    try {
      response = httpClient.newCall(
        builder.build()
      ).await()
    } catch (e: IOException) {
      return Pair(e.toDownloadResult(url), empty)
    } catch (t: Throwable) {
      return Pair(DownloadResult.Failed(t.message ?: messages[6]), empty)
    }
    return try {
      response.use {
        val result = it.toDownloadResult()
        Pair(result, it.readBody() ?: empty)
      }
    } catch (t: Throwable) {
      Logger.info(t, messages[9] + url + messages[8] + t.message)
      Pair(DownloadResult.Failed(t.message ?: messages[6]), empty)
    }
  }

  /**
   * Logs with the request URL and rethrows, so the caller's catch builds the Failed result. A
   * missing body yields null, which callers replace with an empty array.
   */
  private fun Response.readBody(): ByteArray? = try {
    body?.use { it.bytes() }
  } catch (t: Throwable) {
    Logger.error(t, messages[20] + request.url)
    throw t
  }

  /**
   * A negative size reads the whole body. Otherwise readNBytes reads at most size bytes; for
   * example, size 1024 stops after 1024 bytes or earlier at end of stream.
   */
  override suspend fun getAsync(
    url: String,
    size: Long,
    progress: ActionProgress?,
    authorization: String?,
    suppressAuthorizationError: Boolean
  ): Pair<DownloadResult, ByteArray> {
    val req = createNewRequest(url, authorization).get().build()
    val empty = ByteArray(0)
    val response: Response
    try {
      response = httpClient.newCall(req).await()
    } catch (e: IOException) {
      return Pair(e.toDownloadResult(url), empty)
    } catch (e: Throwable) {
      Logger.info(e, messages[1] + url + messages[16] + e.message)
      return Pair(DownloadResult.Failed(e.message ?: messages[2]), empty)
    }
    try {
      response.use {
        // On 403 the body text is consumed either for the log (when suppressed) or for the
        // progress error, with messages[19] used when the body is null. The bytes returned are
        // always empty.
        if (it.code == 403) {
          val message = it.body?.use { body -> body.string() }

          if (suppressAuthorizationError) {
            Logger.info(messages[5] + message)
          } else {
            progress?.error(message ?: messages[19])
          }
          return Pair(it.toDownloadResult(), empty)
        }
        val bytes = it.body?.use { body -> body.byteStream().use { stream -> if (size < 0) stream.readBytes() else stream.readNBytes(size.toInt()) } }
        val result = it.toDownloadResult()
        return Pair(result, bytes ?: empty)
      }
    } catch (e: Throwable) {
      Logger.info(e, messages[3] + url + messages[8] + e.message)
      return Pair(DownloadResult.Failed(e.message ?: messages[6]), empty)
    }
  }

  private fun setupProxy(builder: OkHttpClient.Builder): OkHttpClient.Builder {
    return setupProxy(builder, settingsManager.settings.value.proxy)
  }

  /**
   * Both the SYSTEM and AUTOMATIC types install a ProxySelector, while HTTP and SOCKS install a
   * fixed proxy at host:port. The authenticator is added only when one of these succeeds. Any
   * exception is logged and the builder is returned with whatever was already set.
   */
  fun setupProxy(builder: OkHttpClient.Builder, proxySettings: ProxySettings): OkHttpClient.Builder {
    if (!proxySettings.enabled || proxySettings.type == ProxyType.DISABLED) {
      return builder
    }

    try {
      var proxySelector: ProxySelector? = null
      if (proxySettings.type == ProxyType.SYSTEM || proxySettings.type == ProxyType.AUTOMATIC) {

        if (proxySettings.type == ProxyType.SYSTEM) {
          val search = ProxySearch()

          // The strategies are added in this order for each OS.
          if (OS.isLinux()) {
            search.addStrategy(ProxySearch.Strategy.GNOME)
            search.addStrategy(ProxySearch.Strategy.KDE)
            search.addStrategy(ProxySearch.Strategy.ENV_VAR)
            search.addStrategy(ProxySearch.Strategy.FIREFOX)

          } else if (OS.isWindows()) {
            search.addStrategy(ProxySearch.Strategy.WIN)
            search.addStrategy(ProxySearch.Strategy.FIREFOX)
            search.addStrategy(ProxySearch.Strategy.JAVA)
          } else {
            search.addStrategy(ProxySearch.Strategy.OS_DEFAULT)
          }

          proxySelector = search.proxySelector
        } else {
          proxySelector = ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
        }

        // With no selector found, the method returns before adding the authenticator.
        if (proxySelector == null) return builder
        proxySelector?.let {
          builder.proxySelector(it)
        }
      } else {
        builder.proxy(
          Proxy(
            toJavaType(proxySettings.type),
            InetSocketAddress(proxySettings.host, proxySettings.port)
          )
        )
      }
      builder.proxyAuthenticator(
        ProxyAuthenticator(settingsManager)
      )
    } catch (t: Throwable) {
      Logger.info(t, messages[15])
    }
    return builder
  }

  /**
   * If currentContext returns null, the builder keeps its default SSL setup. A thrown error is
   * logged and the builder is returned as is.
   */
  private fun OkHttpClient.Builder.setupTrustedCertificates() = try {
    this.apply {
      certificateManager.currentContext().also {
        if (it != null) sslSocketFactory(it.socketFactory, it.trustManager)
      }
    }
  } catch (t: Throwable) {
    Logger.error(t, messages[14])
    this
  }

  /**
   * setupProxy returns early for DISABLED and sends SYSTEM and AUTOMATIC elsewhere, so only HTTP
   * and SOCKS reach here from it. Any other type throws IllegalStateException, which setupProxy's
   * catch logs.
   */
  private fun toJavaType(type: ProxyType): Proxy.Type {
    return when (type) {
      ProxyType.DISABLED -> Proxy.Type.DIRECT
      ProxyType.HTTP -> Proxy.Type.HTTP
      ProxyType.SOCKS -> Proxy.Type.SOCKS
      else -> error(messages[4])
    }
  }

  companion object {
    /**
     * Holds 22 entries read by fixed index throughout the class.
     */
    private val messages: Array<String>

    // The messages are stored encoded and decoded once when the class is loaded.
    init {
      val decoded = Array(22) { "" }
      var index = 0
      var data = ""
      var length = "".length
      var chunkLength = '\u000f'.code
      var pos = -1
      // Reads chunks whose length is the code of the character before each one. The first block
      // uses key 68 and a first length of 15, and the second uses key 27 and a first length of 29.
      // Each decoded chunk fills the next slot in order.
      outer@ while (true) {
        var key = 68
        pos++
        var chunk = data.substring(pos, pos + chunkLength)
        var secondPart = false
        while (true) {
          val value = decode(key, toChars(chunk))
          decoded[index++] = value
          pos += chunkLength
          if (secondPart) {
            if (pos < length) {
              chunkLength = data[pos].code
            } else {
              break@outer
            }
          } else {
            if (pos < length) {
              chunkLength = data[pos].code
              continue@outer
            }
            // Reached once the first block is exhausted, and it switches to the second block.
            data = ""
            length = "".length
            chunkLength = '\u001d'.code
            pos = -1
          }
          key = 27
          pos++
          chunk = data.substring(pos, pos + chunkLength)
          secondPart = true
        }
      }
      messages = decoded
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // A chunk of a single character gets this extra XOR before decode applies its own.
        chars[0] = (chars[0].code xor 0x6d).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with one of seven masks chosen by position
     * modulo 7. The result is interned so equal strings share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 50
          1 -> 54
          2 -> 64
          3 -> 33
          4 -> 59
          5 -> 124
          else -> 109
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
