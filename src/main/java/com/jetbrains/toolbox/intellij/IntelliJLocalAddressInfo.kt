/*
 * IntelliJLocalAddressInfo holds a base URL and a token as one value, with equality and hashing
 * based on both fields. Its toString joins the two fields with entries from a table of six strings
 * that the companion object builds once. To build the table, loadStrings cuts packed text into
 * length-prefixed chunks and passes each one through toCharBuffer and decodeString.
 */
package com.jetbrains.toolbox.intellij

data class IntelliJLocalAddressInfo(
        val baseUrl: String,
        val token: String
) {
    override fun toString(): String {
        // Entry 0 comes before baseUrl and entry 5 sits between baseUrl and token, so the token
        // appears in the result unchanged.
        return "${encodedStrings[0]}$baseUrl${encodedStrings[5]}$token"
    }

    override fun hashCode(): Int {
        var result: Int = baseUrl.hashCode()
        // The result is 31·hash(baseUrl) + hash(token), so swapping the two field values usually
        // changes the hash.
        result = 31 * result + token.hashCode()
        return result
    }

    /**
     * This checks the same two fields as hashCode, so equal objects always have equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntelliJLocalAddressInfo) return false

        if (baseUrl != other.baseUrl) return false
        if (token != other.token) return false

        return true
    }

    companion object {

        /**
         * This is filled once, when the companion object is initialized.
         */
        private val encodedStrings: Array<String?> = loadStrings()

        // Splits the packed data into length-prefixed chunks and decodes each one.
        private fun loadStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(6)
            var index = 0
            var data = ""
            var length = "".length
            // The first chunk length is the char code of '!', which is 33. Each later length is
            // read from the char at the current offset.
            var chunkLength = '!'.toInt()
            var offset = -1
            outer@ while (true) {
                // Chunks in the first pass decode with key 116. After the switch at stage 0,
                // chunks decode with key 60.
                var key = 116
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toCharBuffer(chunk))
                    if (stage == 0) {
                        strings[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].toInt()
                        } else {
                            return strings
                        }
                    } else {
                        strings[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].toInt()
                            continue@outer
                        }
                        // When the first block runs out, the loop moves to a second packed block
                        // whose first chunk length is 5.
                        data = ""
                        length = "".length
                        chunkLength = 5
                        offset = -1
                    }
                    key = 60
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
        }

        private fun toCharBuffer(s: String): CharArray {
            val chars = s.toCharArray()

            // A chunk of a single char gets an extra XOR with '*' before it is decoded.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor '*'.toInt()).toChar()
            }

            return chars
        }

        // XORs each char with the key and a position-dependent value.
        private fun decodeString(key: Int, chars: CharArray): String {
            var position = 0
            val length = chars.size
            while (true) {
                val current = position
                if (length <= position) {
                    return String(chars).intern()
                }
                // The mask is the key XORed with one of seven chars picked by position mod 7. For
                // example, position 8 uses 'h' because 8 % 7 = 1.
                chars[current] = (chars[current].toInt() xor (key xor when (position % 7) {
                    0 -> '3'
                    1 -> 'h'
                    2 -> '{'
                    3 -> 'r'
                    4 -> '5'
                    5 -> '2'
                    else -> '*'
                }.toInt())).toChar()
                position++
            }
        }
    }
}
