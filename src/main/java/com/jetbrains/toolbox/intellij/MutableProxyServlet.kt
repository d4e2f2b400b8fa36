/*
 * Routes each incoming servlet request through a Jetty proxy to the first registered
 * PluginRepositoryHandler whose mapUrl accepts the request URI. rewriteTarget walks the shared
 * handlers list in order, reads the matching handler's auth token, stores it as a request
 * attribute and logs the routing. addProxyHeaders later copies a String request attribute onto the
 * outgoing request as a header. When rewriteTarget yields null, onProxyRewriteFailed chooses the
 * error status from whether a marker attribute is present. Attribute names, header names and log
 * text come from the decryptedStrings table, which is filled once when the companion is
 * initialized.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.durationTracer
import java.util.concurrent.CopyOnWriteArrayList
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.eclipse.jetty.util.log.Log
import org.eclipse.jetty.util.log.Logger

/**
 * Builds the mapping for one request: each handler yields its mapped target paired with itself, or
 * null so that mapNotNull skips handlers that do not accept the URI.
 */
private fun rewriteTargetMapper(clientRequest: HttpServletRequest): (PluginRepositoryHandler) -> Pair<String, PluginRepositoryHandler>? {
  return { handler ->
    val newTarget = handler.mapUrl(clientRequest.requestURI)
    if (newTarget !== null) {
      newTarget to handler
    } else {
      null
    }
  }
}

class MutableProxyServlet : ProxyServlet() {
  companion object {
    /**
     * Filled in order by the two decodeBlob calls below, with the second call starting at the slot
     * count that the first returns.
     */
    private val decryptedStrings: Array<String> = Array(30) { "" }

    init {
      val count = decodeBlob("", '\u001d'.code, 125, decryptedStrings, 0)
      decodeBlob("", '\r'.code, 89, decryptedStrings, count)
    }

    // Each chunk of the blob is followed by a char holding the length of the next chunk.
    private fun decodeBlob(blob: String, firstChunkLength: Int, key: Int, target: Array<String>, start: Int): Int {
      var count = start
      var chunkLength = firstChunkLength
      var index = 0
      // Decodes one chunk into the next slot, then reads and skips the length char that follows
      // it, and returns the slot index after the last one written.
      while (true) {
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
     * Only single-char chunks get this extra XOR before the shared decoding; longer chunks pass
     * through unchanged.
     */
    private fun prepareChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x44).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask that repeats every seven positions, and the result is
     * interned.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 53
          1 -> 57
          2 -> 63
          3 -> 106
          4 -> 60
          5 -> 88
          else -> 68
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Handlers are tried in list order and the first match wins; the copy-on-write list lets
   * handlers change while requests iterate it.
   */
  val handlers: CopyOnWriteArrayList<PluginRepositoryHandler> = CopyOnWriteArrayList()
  override fun createLogger(): Logger {
    return Log.getLogger(javaClass)
  }

  /**
   * Reached when rewriteTarget returns null: a request carrying the attribute named by
   * decryptedStrings[1] gets 503, and any other request gets 406.
   */
  override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
    if (clientRequest.getAttribute(decryptedStrings[1]) != null)
      sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
    else
      sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_NOT_ACCEPTABLE)
  }

  /**
   * Returns the URL to forward to, or null to make the proxy fail the request.
   */
  override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
    val (newTarget, handler) = handlers.asSequence()
        .mapNotNull(rewriteTargetMapper(clientRequest))
        .firstOrNull()
        ?: run {
          // no handler accepts this request
          org.tinylog.Logger.warn {
            "${decryptedStrings[27]}${clientRequest.method} ${clientRequest.requestURI}"
          }
          return null
        }
    val duration = durationTracer
    // Reading authToken runs the handler's supplier. Any Throwable marks the request with an
    // attribute and returns null, so the failure goes through onProxyRewriteFailed.
    val authorizationHeaderValue: String? = try {
      handler.authToken
    } catch (t: Throwable) {
      clientRequest.setAttribute(decryptedStrings[20], true)
      org.tinylog.Logger.warn(t) { "${decryptedStrings[0]}$handler${decryptedStrings[5]}${t.message}" } // print the whole exception trace

      return null
    }
    if (authorizationHeaderValue !== null) {  // store the auth token for later use
      clientRequest.setAttribute(decryptedStrings[28], authorizationHeaderValue)
    }
    // The messages are built inside lambdas, so the duration call and the header walk below run
    // only when that log level is enabled.
    org.tinylog.Logger.info {
      val durationMessage = if (authorizationHeaderValue !== null) {
        "${decryptedStrings[17]}${duration()}"
      } else {
        decryptedStrings[29]
      }
      return@info "${decryptedStrings[14]}${clientRequest.method} ${clientRequest.requestURI}${decryptedStrings[21]}$newTarget $durationMessage${handler.feedItemInfo}"
    }
    org.tinylog.Logger.debug {
      return@debug StringBuilder().apply {
        append("${decryptedStrings[18]}${clientRequest.method}${decryptedStrings[12]}${handler.feedItemInfo}${decryptedStrings[26]}")
        // Appends every value of every header. The final trim() and trim(',') strip whitespace and
        // then commas from both ends.
        for (headerName in clientRequest.headerNames) {
          for (headerValue in clientRequest.getHeaders(headerName)) {
            append("$headerName${decryptedStrings[8]}$headerValue${decryptedStrings[13]}")
          }
        }
      }.toString().trim().trim(',')
    }
    return newTarget
  }

  /**
   * A header is added only when the attribute is a String; null and any other type are ignored.
   */
  override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
    val idePlatformArtifactsAuthorization = clientRequest.getAttribute(decryptedStrings[10])

    if (idePlatformArtifactsAuthorization != null && idePlatformArtifactsAuthorization is String)
      proxyRequest.header(decryptedStrings[11], idePlatformArtifactsAuthorization)
  }
}
