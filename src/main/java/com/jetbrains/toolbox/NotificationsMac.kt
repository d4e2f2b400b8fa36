/*
 * Shows macOS notifications by calling native methods through Foundation.invoke. It creates a
 * notification object, sets its fields, hands it to a center object and then makes one more call
 * on the notification. Info and error messages follow the same path. Update counts and progress
 * are ignored. Class and method names come from the strings table built in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.Foundation

/**
 * Notifier for macOS.
 *
 * <p/>
 * The class uses the native bindings in [Foundation] to show the notifications.
 */
class NotificationsMac : Notifications {

    override suspend fun showInfoMessage(message: String) {
        showNotification(message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message)
    }

    override fun setUpdatesCount(count: Long) {
        // Currently not supported.
    }

    override fun setProgress(progress: ProgressData) {
        // Currently not supported.
    }

    private fun showNotification(text: String) {
        val notification =
            Foundation.invoke(Foundation.getClass(strings[11]), strings[10])
        // The extra field is set only when the kernel version is lower than the Version parsed
        // from strings[3].
        if (OS.getKernelVersion() < Version(strings[3])) {
            Foundation.invoke(notification, strings[2], Foundation.nsString(strings[5]))
        }
        Foundation.invoke(notification, strings[0], Foundation.nsString(text.replace("", strings[7])))
        val center =
            Foundation.invoke(Foundation.getClass(strings[6]), strings[4])
        Foundation.invoke(center, strings[9], notification)
        // This call comes last, after the notification has been handed to the center.
        Foundation.invoke(notification, strings[1])
    }

    companion object {
        private val strings: Array<String>

        /**
         * Builds the 12 entries the same way as the Linux table: position-based XOR masks, length
         * characters between chunks, and a second block. Here the keys are 27 and 76 and the first
         * lengths are 19 and 3.
         */
        init {
            val result = Array(12) { "" }
            var index = 0
            var data = ""
            var length = data.length
            // Each chunk is followed by the length of the next one; the first length of each block is fixed.
            var chunkLength = 19
            var key = 27
            var secondBlock = false
            var offset = -1
            while (true) {
                offset++
                result[index++] = decrypt(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                } else if (!secondBlock) {
                    // The remaining strings come from a second block with another key.
                    data = ""
                    length = data.length
                    chunkLength = 3
                    key = 76
                    offset = -1
                    secondBlock = true
                } else {
                    break
                }
            }
            strings = result
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character chunks get this extra XOR with 0x7d before decrypt.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 126
                    1 -> 69
                    2 -> 80
                    3 -> 45
                    4 -> 69
                    5 -> 32
                    else -> 125
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
