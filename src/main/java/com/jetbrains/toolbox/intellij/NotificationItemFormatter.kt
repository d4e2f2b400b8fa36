/*
 * Turns one IdeNotification into text by putting a fixed prefix in front of the notification's
 * string form. The prefix is built once, when the object is first loaded. Because the object is
 * itself a function type, it can be passed straight to joinToString as its transform.
 */
package com.jetbrains.toolbox.intellij

internal object NotificationItemFormatter : (IdeNotification) -> CharSequence {
    private val itemPrefix = decodeString(7, toXorChars(""))

    override fun invoke(notification: IdeNotification): CharSequence {
        return "$itemPrefix$notification"
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // Only a one-character array gets this extra XOR with 4; longer arrays are returned
            // unchanged.
            cs[0] = (cs[0].code xor 4).toChar()
        }
        return cs
    }

    // XOR-decodes the characters with a position-dependent key
    private fun decodeString(i: Int, cs: CharArray): String {
        for (i2 in cs.indices) {
            val c = cs[i2]
            // The key is i combined with a value picked by index modulo 7, so the pattern repeats
            // every seven characters.
            cs[i2] = (c.code xor (i xor when (i2 % 7) {
                0 -> 116
                1 -> 14
                2 -> 24
                3 -> 99
                4 -> 103
                5 -> 34
                else -> 4
            })).toChar()
        }
        return String(cs).intern()
    }
}
