/*
 * Bundles an SSL socket factory and an X.509 trust manager into one value. Equality and hashing
 * use both fields. The text form joins entries from a string table with the two fields. The
 * companion initializer fills that table once, when the class loads, by unpacking length-prefixed
 * chunks and xor-decoding each one with a key and a mask that repeats every 7 chars.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(
    val socketFactory: SSLSocketFactory,
    val trustManager: X509TrustManager,
) {
    companion object {
        // Strings are kept encrypted and decoded when the class is loaded.
        private val stringTable: Array<String>

        init {
            // The two unpack calls must fill all 6 slots, because the cast below assumes none
            // stays null.
            val data = arrayOfNulls<String>(6)
            val dataIndex = unpack("", 12, 84, data, 0)
            unpack("", 15, 95, data, dataIndex)
            @Suppress("UNCHECKED_CAST")
            stringTable = data as Array<String>
        }

        // Each chunk is preceded by a char holding its length; the first length is given.
        private fun unpack(packed: String, firstLength: Int, key: Int, data: Array<String?>, start: Int): Int {
            var dataIndex = start
            var length = firstLength
            // Starting at -1 puts the first chunk at offset 0. Each later chunk starts one char
            // after the length char that precedes it.
            var position = -1
            while (true) {
                position++
                data[dataIndex++] = decode(key, packed.substring(position, position + length))
                position += length
                if (position >= packed.length) {
                    return dataIndex
                }
                length = packed[position].code
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // Single-char chunks get an extra xor with 0x3d before the per-index pass.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x3d).toChar()
            for (charIndex in chars.indices) {
                // At index 3 with key 84, the mask is 98, so the char is xored with 84 xor 98 =
                // 54.
                val mask = when (charIndex % 7) {
                    0 -> 51
                    1 -> 56
                    2 -> 22
                    3 -> 98
                    4 -> 30
                    5 -> 100
                    else -> 61
                }
                chars[charIndex] = (chars[charIndex].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // Table entries 2 and 4 are placed before the socket factory and before the trust manager.
        return stringTable[2] + socketFactory + stringTable[4] + trustManager + ""
    }

    override fun hashCode(): Int {
        // The socket factory's hash is multiplied by 31 before the trust manager's hash is added,
        // so swapping the two values changes the result.
        return socketFactory.hashCode() * 31 + trustManager.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CertificateManagerContext) {
            return false
        }
        // Each field is compared with its own equals, which matches the fields that hashCode uses.
        if (this.socketFactory != other.socketFactory) {
            return false
        }
        if (this.trustManager != other.trustManager) {
            return false
        }
        return true
    }
}
