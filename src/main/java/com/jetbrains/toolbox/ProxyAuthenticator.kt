/*
 * Answers proxy authentication challenges for OkHttp. When a challenge scheme matches strings[2],
 * authenticate asks addProxyAuthorizationHeader for a retry request carrying Basic credentials
 * built from the stored username and proxy password. If no retry results, it blocks while
 * notifying settings that credentials are needed and returns null, so OkHttp stops retrying. The
 * companion decodes the class's string table once at load.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.net.InetSocketAddress

class ProxyAuthenticator(private val settings: SettingsManager) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {

        if (response.challenges().any { it.scheme.equals(strings[2], ignoreCase = true) }) {
            // A non-null request makes OkHttp resend with the header; null falls through to the
            // notification below.
            addProxyAuthorizationHeader(response.request)?.let { return it }
        }

        runBlocking {
            val address: InetSocketAddress? = route?.proxy?.address() as? InetSocketAddress
            // The notification key joins host and port with no separator, and both print as null
            // when the route has no InetSocketAddress.
            val (host, port) = Pair(address?.hostName, address?.port)
            settings.proxyCredentialsRequired.invoke("$host$port")
        }

        return null
    }

    private fun addProxyAuthorizationHeader(request: Request): Request? {
        val username = settings.settings.value.proxy.auth.username
        if (username.isEmpty()) return null
        val password = settings.proxyPassword
        val credentials = Credentials.basic(username, password)
        // Resending credentials that were just rejected would fail the same way, so an identical
        // header ends the retry.
        if (request.header(strings[0]) == credentials) return null
        return request.newBuilder()
            .header(strings[0], credentials)
            .build()
    }

    companion object {
        // String constants are kept encoded and decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(4)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 19
            var offset = -1
            var seed = 54
            var lastPart = false
            while (true) {
                offset++
                decoded[index++] = decodeString(seed, toMaskedChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // The char after each chunk holds the next chunk's length; when a part runs out,
                // the loop switches once to the second part and stops after it.
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunkLength = 17
                offset = -1
                seed = 72
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x2f).toChar()
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 60
                    2 -> 84
                    3 -> 81
                    4 -> 23
                    5 -> 105
                    else -> 47
                }
                // Each char is XORed with seed xor a mask cycling every 7 positions; with seed 54
                // at index 0 the key is 54 xor 38 = 16.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
