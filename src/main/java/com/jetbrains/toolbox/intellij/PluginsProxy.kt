/*
 * Runs a Jetty HTTP server bound to the loopback address, started lazily on first use, and
 * registers per-feed handlers on its single servlet. startHttpServer picks a port, builds the
 * server and reports its address through onServerStarted. registerHandler derives a hashed path
 * prefix for a feed and adds a PluginRepositoryHandler to the servlet's handler list. close stops
 * the server only if it was ever started. Message texts come from string tables built once when
 * the companion object is initialized.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.util.sha256base64
import java.net.Inet4Address
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.tinylog.Logger
import org.tinylog.Supplier

class PluginsProxy(
    private val portToTryFirst: Int? = null,
    private val onServerStarted: (hostAddress: String, port: Int) -> Unit = { _: String, _: Int -> }
) {
    // Kotlin's default lazy is synchronized, so concurrent first callers start one server; if
    // startHttpServer throws, the value stays uninitialized and the next access tries again.
    private val server = lazy(::startHttpServer)

    fun forceStart() {
        server.value
    }

    // Never starts the server; it returns null until forceStart, registerHandler or another access
    // to server.value has succeeded.
    fun baseUrlIfStarted(): String? {
        return if (server.isInitialized()) server.value.baseUrl else null
    }

    class JettyServer(private val server: Server, val baseUrl: String, val proxy: MutableProxyServlet) {
        fun stop() = server.stop()
    }

    private fun startHttpServer(): JettyServer {
        val localAddr = Inet4Address.getLoopbackAddress().hostAddress

        // Ports 8192 through 63333; a preferred port outside this range is dropped.
        val rangeOfPorts = (1024 * 8 until 63334)

        val preferredPorts = sequenceOf(portToTryFirst).filterNotNull().filter { it in rangeOfPorts }
        // Draws random ports until 40 distinct ones are found, so together with the preferred port
        // at most 41 binds are attempted.
        val fallbackPorts = generateSequence {
            rangeOfPorts.random()
        }.distinct().take(40)
        val portSequence = (preferredPorts + fallbackPorts)

        val portsTried = sortedSetOf<Int>()
        // Every failed attempt is added here as a suppressed exception, so the final Error carries
        // the cause of each one.
        val lastEx = Exception()
        for (port in portSequence) {
            portsTried.add(port)
            try {
                // At most 8 threads and at least 1; daemon threads do not keep the JVM alive.
                val threadPool = QueuedThreadPool(8, 1)
                threadPool.name = STRINGS[20]
                threadPool.isDaemon = true
                val server = Server(threadPool)
                // One acceptor thread and one selector thread.
                val connector = ServerConnector(server, 1, 1)

                // Binding to the loopback address accepts only connections from this machine.
                connector.host = localAddr
                connector.port = port

                server.addConnector(connector)

                val injectingServlet = MutableProxyServlet()
                val servletHolder = ServletHolder(injectingServlet)
                val context = ServletContextHandler()
                servletHolder.setInitParameter(STRINGS[8], "")

                context.addServlet(servletHolder, STRINGS[6])
                server.handler = context

                server.start()

                val result = JettyServer(server, STRINGS[12] + connector.host + "" + connector.port, injectingServlet)
                Logger.info(Supplier { STRINGS[16] + result.baseUrl })
                onServerStarted(connector.host, connector.port)
                return result
            } catch (e: Throwable) {
                Logger.debug(e, Supplier { STRINGS[2] + port + STRINGS[5] + e.message })
                lastEx.addSuppressed(e)
            }
        }
        // Reached only when every candidate port failed; the ports appear in ascending order
        // because portsTried is a sorted set.
        throw Error(
            STRINGS[7] + localAddr + STRINGS[13] + portsTried.joinToString(
                STRINGS[4]
            ),
            lastEx
        )
    }

    // Does not start the server just to stop it; a failure while stopping is logged, not rethrown.
    fun close() {
        if (server.isInitialized()) {
            try {
                server.value.stop()
            } catch (e: Throwable) {
                Logger.warn(STRINGS[15] + e.message, e)
            }
        }
    }

    // Starts the server if needed, so it can throw the Error from startHttpServer.
    fun registerHandler(feedItemInfo: String, targetUrl: String, authorizationHeaderValue: () -> String?): Handler {
        val jettyServer = server.value
        val basePath = jettyServer.baseUrl
        // The prefix depends on both the server's base URL and feedItemInfo, so the same feed gets
        // a different prefix if the server binds another port.
        val target = (STRINGS[3] + basePath + STRINGS[19] + feedItemInfo + STRINGS[21]).sha256base64()
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")

        val publicPrefix = STRINGS[17] + target

        val handler = PluginRepositoryHandler(feedItemInfo, targetUrl, authorizationHeaderValue, publicPrefix)
        // From here on, the shared servlet serves this handler.
        jettyServer.proxy.handlers.add(handler)
        return Handler(jettyServer.baseUrl, handler)
    }

    // An inner class, so each Handler keeps a reference to its PluginsProxy.
    inner class Handler(private val baseUrl: String, private val handler: PluginRepositoryHandler) {

        /**
         * baseUrl and the prefix lose slashes at both ends, relativeUrl only at its start, and
         * empty pieces are dropped, so an empty relativeUrl adds nothing.
         */
        fun makeRelativeUrl(relativeUrl: String) = listOf(
            baseUrl.trim('/'),
            handler.handlerPrefix.trim('/'),
            relativeUrl.trimStart('/')
        ).filter { it.isNotEmpty() }.joinToString("")

        override fun toString() =
            "${HANDLER_STRINGS[6]}${makeRelativeUrl("")}${HANDLER_STRINGS[1]}${handler.targetUrl}${HANDLER_STRINGS[2]}"
    }

    companion object {
        // String tables decoded once when the class is loaded
        private val STRINGS: Array<String> =
            decodeTable("", 9, '\u0007', "", 7, '\u001b', 22, 0x23, intArrayOf(18, 70, 127, 4, 63, 57, 35))
        private val HANDLER_STRINGS: Array<String> =
            decodeTable("", 59, '\u000b', "", 52, '\u0007', 7, 0x5e, intArrayOf(39, 40, 11, 116, 110, 3, 94))

        // Each data string holds length-prefixed segments; the first segment's length is given separately
        private fun decodeTable(
            first: String, firstKey: Int, firstLength: Char,
            second: String, secondKey: Int, secondLength: Char,
            size: Int, shortMask: Int, mix: IntArray
        ): Array<String> {
            // Must match the total segment count of both data strings: fewer segments leave
            // trailing empty entries, more overflow the array.
            val result = Array(size) { "" }
            var index = 0
            for ((data, key, initialLength) in listOf(
                Triple(first, firstKey, firstLength),
                Triple(second, secondKey, secondLength)
            )) {
                // The first segment's length comes from the parameter; every later segment is
                // preceded by one char whose code is its length.
                var length = initialLength.code
                var pos = 0
                while (true) {
                    result[index++] = decode(key, unmask(data.substring(pos, pos + length), shortMask), mix)
                    pos += length
                    if (pos >= data.length) {
                        break
                    }
                    // Reads the length char, then steps past it to the segment's first char.
                    length = data[pos].code
                    pos++
                }
            }
            return result
        }

        private fun unmask(text: String, mask: Int): CharArray {
            val chars = text.toCharArray()
            // Only one-char segments get the extra XOR with the mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray, mix: IntArray): String {
            for (i in chars.indices) {
                // The mask for each char is key xor mix[i % 7], so it repeats every seven chars;
                // for example, char 9 uses mix[2].
                chars[i] = (chars[i].code xor (key xor mix[i % 7])).toChar()
            }
            // Interned, so equal decoded texts share one instance.
            return String(chars).intern()
        }
    }
}

// Decodes the length-prefixed, XOR-encoded string table of this file.
private val decodedStrings: Array<String> = run {
  val strings = Array<String>(2) { "" }
  var index = 0
  val data = ""
  val length = data.length
  var chunkLength = 13
  // Starts at -1 because the loop increments first; after each chunk, position lands on the next
  // length char and the increment steps past it.
  var position = -1
  while (true) {
    position += 1
    val decoded = run {
      val key = 106
      val chars = data.substring(position, position + chunkLength).toCharArray()
      if (chars.size < 2) {
        chars[0] = chars[0].code.xor(0x7a).toChar()
      }
      val charCount = chars.size
      var charIndex = 0
      while (charIndex < charCount) {
        chars[charIndex] = (chars[charIndex].code.xor(key.xor(
          when (charIndex % 7) {
            // The same seven-step mask cycle as decode in PluginsProxy, with the mix values
            // written inline.
            0 -> 95
            1 -> 91
            2 -> 14
            3 -> 99
            4 -> 106
            5 -> 77
            else -> 122
          }
        ))).toChar()
        charIndex++
      }
      String(chars).intern()
    }
    strings[index] = decoded
    index += 1
    position += chunkLength
    if (position >= length) break
    chunkLength = data[position].code
  }
  strings
}
/**
 * Private top-level values, visible only within this file.
 */
private val TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR: String = decodedStrings[0]
private val TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR: String = decodedStrings[1]
