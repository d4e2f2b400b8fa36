package com.jetbrains.toolbox

/**
 * Interface for OS-dependent user notifications.
 */
interface Notifications {

    /**
     * Show an information notification.
     */
    suspend fun showInfoMessage(message: String)

    /**
     * Show an error notification.
     */
    suspend fun showErrorMessage(message: String)

    /**
     * Set the number of updates that are available.
     *
     * @param count the number of updates that are available.
     */
    fun setUpdatesCount(count: Long)

    /**
     * Set the current progress.
     */
    fun setProgress(progress: ProgressData)

    companion object {

        private val strings: Array<String>

        init {
            val result = Array(2) { "" }
            var index = 0
            val data = ""
            val length = data.length
            // Each chunk is followed by the length of the next one; the first length is fixed.
            var chunkLength = 17
            var offset = -1
            while (true) {
                offset++
                result[index++] = decrypt(111, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = data[offset].code
            }
            strings = result
        }

        fun create(uiGlobalState: UIGlobalState): Notifications {
            return when {
                OS.isLinux() -> NotificationsLinux()
                OS.isWindows() -> NotificationsWindows(uiGlobalState)
                OS.isMac() -> NotificationsMac()
                else -> LoggingNotifications()
            }
        }


        /**
         * Returns the default title used in user notifications.
         */
        val defaultTitle: String
            get() = strings[0]

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 66
                    2 -> 9
                    3 -> 65
                    4 -> 120
                    5 -> 119
                    else -> 123
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
