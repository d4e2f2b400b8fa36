/*
 * Builds a summary string from a map of new notifications. The result is a fixed heading followed
 * by either a fixed empty-state message or the notifications, sorted by key and formatted with
 * NotificationItemFormatter. The heading and the message come from a three-entry table that the
 * companion object builds once. It splits a packed string into length-prefixed chunks and
 * XOR-decodes each one.
 */
package com.jetbrains.toolbox.intellij

internal class UpdateNotificationsSummary(private val newEntries: Map<String, IdeNotification>) : () -> String {
    override fun invoke(): String {
        val items: String = if (newEntries.isEmpty()) {
            messages[2]
        } else {
            // toSortedMap orders entries by their String keys, so the output doesn't depend on the
            // map's iteration order; joinToString uses its default comma-and-space separator.
            newEntries.toSortedMap().values.joinToString(transform = NotificationItemFormatter)
        }
        return "${messages[1]}$items"
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val messages: Array<String> = run {
            val ss = arrayOfNulls<String>(3)
            val s = ""
            var i = 0
            val i2 = s.length
            var c = '\u001f'.code
            var i3 = -1
            // Each chunk is prefixed by its length, except the first one
            while (true) {
                i3++
                val s2 = decodeString(127, toXorChars(s.substring(i3, i3 + c)))
                ss[i++] = s2
                i3 += c
                if (i3 >= i2)
                    break
                c = s[i3].code
            }
            ss as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-character chunk gets an extra XOR with 69 before the shared decode.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 69).toChar()
            }

            return cs
        }

        // XOR-decodes the characters with a position-dependent key
        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                val c = cs[i2]
                // This is the same scheme as NotificationItemFormatter's decoder but with its own
                // seven-value table, and here it is always called with i = 127.
                cs[i2] = (c.code xor (i xor when (i2 % 7) {
                    0 -> 35
                    1 -> 35
                    2 -> 72
                    3 -> 121
                    4 -> 83
                    5 -> 82
                    else -> 69
                })).toChar()
            }

            return String(cs).intern()
        }
    }
}
