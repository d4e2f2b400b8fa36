/*
 * Wraps a platform X509 trust manager so that a failed server check records each unfamiliar
 * certificate with the certificate manager as pending before the failure is passed on. Client
 * checks are refused outright.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.runBlocking

internal class CustomTrustManager(
    val trustManager: X509TrustManager,
    private val certificateManager: CertificateManagerImpl
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Client authentication is never supported, so every call throws
        // UnsupportedOperationException.
        throw UnsupportedOperationException(trustStrings[2])
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            // A chain the wrapped manager accepts returns normally and nothing is recorded.
            trustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // A null chain records nothing, and the exception is still rethrown. Certificates the
            // manager already knows are skipped, so repeated failures do not queue them again.
            chain?.forEach {
                if (!certificateManager.isKnownCertificate(it)) {
                    // Blocks the TLS thread until the suspend call finishes, so each pending
                    // certificate is queued before the handshake fails.
                    runBlocking { certificateManager.addPendingCertificate(it) }
                }
            }
            // Rethrows the original exception, so the connection still fails even after its
            // certificates are queued.
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Reports no accepted issuers.
        return arrayOf()
    }

    companion object {
        // Strings are stored encoded, each prefixed by its length, and decoded once on class load
        private val trustStrings: Array<String> = run {
            val encoded = ""
            val result = arrayOfNulls<String>(3)
            var count = 0
            var length = 0x12
            var index = -1
            while (true) {
                index++
                result[count++] = decode(43, unmask(encoded.substring(index, index + length)))
                index += length
                if (index >= encoded.length) {
                    break
                }
                length = encoded[index].code
            }
            result.requireNoNulls()
        }

        private fun unmask(value: String): CharArray {
            val charArray = value.toCharArray()
            if (charArray.size < 2) charArray[0] = charArray[0].code
                .xor(0x2d)
                .toChar()
            return charArray
        }

        private fun decode(key: Int, chars: CharArray): String {
            chars.forEachIndexed { index, current ->
                val next = when (index % 7) {
                    0 -> 83
                    1 -> 57
                    2 -> 89
                    3 -> 76
                    4 -> 48
                    5 -> 72
                    else -> 45
                }
                // XORs each char with key xor a constant that repeats every 7 positions, in place;
                // intern makes equal results share one String instance.
                chars[index] = (current.code xor (key xor next)).toChar()
            }
            return String(chars).intern()
        }
    }
}
