/*
 * Holds fourteen configuration strings in a table that decode fills once when the object
 * initializes, and exposes them through getters that only read that table. decode reads
 * length-prefixed slices and passes each through toChars and decryptString. The redirect URI and
 * scope getters build their values from several slots.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

object JBAConstants {
    val JBA_CONFIG_URL: String get() = constants[8]
    val JBA_OAUTH_FALLBACK_URL: String get() = constants[9]
    val JBA_BASE_URL: String get() = constants[10]
    val JBA_OAUTH_CLIENT_ID: String get() = constants[11]
    /**
     * Joins slots 1, 2, 7 and 3 in that order, with no separator.
     */
    val JBA_OAUTH_REDIRECT_URI: String get() = listOf(constants[1], constants[2], constants[7], constants[3]).joinToString("")
    val JBA_OAUTH_MANUAL_REDIRECT_URI: String get() = constants[13]
    val JBA_ASSETS_URL_PATH: String get() = constants[0]
    val JBA_OAUTH_SCOPES: List<String> get() = listOf(constants[5], constants[4], constants[12], constants[6])


    /**
     * Filled once, on first access to the object, so every getter reads the finished table.
     */
    private val constants = decode()

    private fun toChars(str: String): CharArray {
        val chars = str.toCharArray()
        // Only single-character strings get this extra XOR with 114.
        if (chars.size < 2) chars[0] = (chars[0].code xor 114).toChar()
        return chars
    }

    private fun decryptString(length: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key is length XOR a table value picked by index mod 7; for example, index 8 with
            // length 1 gives 8 % 7 = 1, so 23 xor 1 = 22.
            chars[index] = (chars[index].code xor (length xor (when (index % 7) {
                0 -> 27
                1 -> 23
                2 -> 115
                3 -> 17
                4 -> 99
                5 -> 2
                else -> 114
            }))).toChar()
        }
        return String(chars).intern()
    }

    // Unpacks the length-prefixed constant table: the first segment uses key 1, the second key 29.
    private fun decode(): Array<String> {
        val constants = Array(14) { "" }
        var counter = 0
        var text = ""
        var dataLength = text.length
        var decryptionKey = 24
        var phase = -1

        var index = -1
        while (true) {
            index++
            val byte = text.substring(index, index + decryptionKey)
            val chars = toChars(byte)
            when (phase) {
                0 -> {
                    constants[counter++] = decryptString(29, chars)
                    index += decryptionKey
                    if (index < dataLength) {
                        // The character after a slice gives the next slice's length.
                        decryptionKey = text[index].code
                    } else {
                        return constants
                    }
                }

                else -> {
                    constants[counter++] = decryptString(1, chars)
                    index += decryptionKey
                    if (index < dataLength) {
                        decryptionKey = text[index].code
                    } else {
                        // Starts the second segment: the first slice is 8 long, and index = -1
                        // makes the next increment land on 0.
                        text = ""
                        dataLength = text.length
                        decryptionKey = 8
                        index = -1
                        phase = 0
                    }
                }
            }
        }
    }
}
