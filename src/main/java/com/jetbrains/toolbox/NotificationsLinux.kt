/*
 * Shows desktop notifications and launcher badges on Linux over the D-Bus session bus. Info and
 * error messages go through showNotification, which calls Notify on a remote object and keeps the
 * id it returns for the next call. Update counts and progress go through
 * sendMessageToLauncherEntry, which sends a signal carrying a property map. Bus names, paths and
 * keys all come from the strings table that the companion builds once. Failures of either D-Bus
 * call are logged and not rethrown.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

/**
 * Notifier for Linux.
 */
class NotificationsLinux : Notifications {

    /**
     * Starts at 0 and is replaced by each successful Notify result, which is passed back as the
     * second Notify argument on the next call.
     */
    private var myPreviousNotificationId: UInt32 = UInt32(0)

    override suspend fun showInfoMessage(message: String) {
        showNotification(Notifications.defaultTitle, OSLinksLinux.iconFilename, message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(Notifications.defaultTitle, strings[15], message)
    }

    override fun setUpdatesCount(count: Long) {
        // The boolean entry is true only for a positive count, and the count itself is sent as a
        // Long.
        sendMessageToLauncherEntry(strings[6] to (count > 0L), strings[0] to count)
    }

    override fun setProgress(progress: ProgressData) {
        val total = progress.totalSteps
        val completed = progress.currentStep
        val progressType = progress.progressType

        // True only when total is positive and completed does not pass it. For example, 3 of 4
        // gives true and a ratio of 0.75, while 0 of 0 or 5 of 4 gives false and no ratio, so
        // there is never a division by zero.
        val isIntermediate = total > 0 && completed <= total
        // The boolean also needs the NORMAL progress type, so other types send false but can still
        // carry the ratio.
        val props = mutableListOf<Pair<String, Any>>(strings[12] to (isIntermediate && progressType == ActionProgress.ProgressType.NORMAL))

        if (isIntermediate) {
            props.add(strings[18] to completed.toDouble() / total.toDouble())
        }

        sendMessageToLauncherEntry(*props.toTypedArray())
    }

    companion object {
        private val strings: Array<String>

        /**
         * Builds the 20 entries once. Each chunk's characters are XORed with key XOR a mask picked
         * by index mod 7, and the character after the chunk gives the next chunk's length. When
         * the first block ends, reading restarts on a second block with key 94 and a first length
         * of 8. The end of that second block stops the loop.
         */
        init {
            val result = Array(20) { "" }
            var index = 0
            var data = ""
            var length = data.length
            // Each chunk is followed by the length of the next one; the first length of each block is fixed.
            var chunkLength = 5
            var key = 75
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
                    chunkLength = 8
                    key = 94
                    offset = -1
                    secondBlock = true
                } else {
                    break
                }
            }
            strings = result
        }

        @JvmField
        val NOTIFICATIONS_INTERFACE = strings[16]

        @JvmField
        val NOTIFICATIONS_PATH = strings[2]

        // Expiration timeout passed with each notification.
        const val NOTIFICATION_TIMEOUT = 5000

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character chunks get this extra XOR with 0x56, and longer chunks are left
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 86
                    1 -> 77
                    2 -> 60
                    3 -> 21
                    4 -> 87
                    5 -> 88
                    else -> 86
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal entries share one String object.
            return String(chars).intern()
        }
    }

    private fun sendMessageToLauncherEntry(vararg props: Pair<String, Any>) {
        val errorMessagePrefix = strings[19]
        try {
            // Sends the signal on object path "/" and copies the given pairs into a new HashMap
            // for its body.
            mySessionBus.sendSignal(
                DBusSignal(
                    null, "/",
                    strings[1],
                    strings[3],
                    strings[5],
                    strings[7],
                    HashMap<String, Any>().apply { putAll(props) }
                )
            )
        } catch (e: Throwable){
            Logger.error(e, "$errorMessagePrefix${e.message}")

        }
    }

    /**
     * Each access calls getConnection again, and this class keeps no reference to the connection.
     */
    private val mySessionBus: DBusConnection
        get() = DBusConnection.getConnection(DBusConnection.SESSION)

    private fun showNotification(title: String, icon: String, message: String) {
        val errorPrefix = strings[14]
        try {
            try {
                // The stored id changes only if Notify returns. If it throws, the warning below is
                // logged and the previous id is kept.
                myPreviousNotificationId = mySessionBus.getRemoteObject(
                    strings[13],
                    strings[8],
                    INotifications::class.java
                ).Notify(
                    title,
                    myPreviousNotificationId,
                    icon,
                    title,
                    message,
                    emptyList(),
                    mapOf(strings[4] to Variant(strings[17])),
                    NOTIFICATION_TIMEOUT
                )
            } catch (e: Throwable) {
                org.tinylog.Logger.warn(e, strings[9] + e.message)
            }
        } catch (e: Throwable) {
            Logger.error(e, "$errorPrefix${e.message}")
        }
    }
}
