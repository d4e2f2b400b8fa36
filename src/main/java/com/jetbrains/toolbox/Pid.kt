/*
 * Wraps a process id in a data class, so equality and hashing come from pid, while toString puts a
 * shared prefix before the number.
 */
package com.jetbrains.toolbox

data class Pid(val pid: Long) {
    override fun toString(): String {
        // String concatenation renders pid in decimal.
        return toStringPrefix + pid + ""
    }
    companion object {
        /**
         * Computed once when the companion is initialized and reused by every Pid's toString.
         */
        private val toStringPrefix = decode(52, toChars(""))

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        // XORs each character with the key and a position-dependent mask
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 111
                    1 -> 65
                    2 -> 82
                    3 -> 49
                    4 -> 14
                    5 -> 47
                    else -> 70
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
