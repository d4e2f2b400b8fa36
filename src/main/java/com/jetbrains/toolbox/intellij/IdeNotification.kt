/*
 * Base class for a notification about one installed build: a subclass supplies the sending logic,
 * and showNotification runs it inside a named coroutine scope and logs its failures. Equality and
 * hashing use only stateKey, the build's application directory path. Two notifications of the same
 * concrete class for the same directory therefore count as duplicates in sets and maps. The
 * coroutine name and the log prefix come from tables decoded once at class load.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import java.io.InterruptedIOException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * @property local the local state of the installed build that this notification is created for
 */
abstract class IdeNotification(
    protected val local: LocalFeedItem
) {
    /**
     * Sole identity of a notification, read from local on every access.
     */
    val stateKey: String
        get() = local.applicationDir.path

    suspend fun showNotification() {
        val channel = local.channel
        val name = local.feedItem.name
        val build = local.feedItem.build
        // Names the coroutine with the channel, the feed item name and the build, joined by
        // decoded table entries, so the work can be told apart in coroutine debugging.
        withContext(CoroutineName(strings[1] + channel + strings[2] + name + strings[0] + build)) {
            // Waits for any children the subclass launches, so their failures reach the catch
            // below.
            coroutineScope {
                try {
                    doSendNotificationAndWait()
                } catch (e: Throwable) {
                    // Interruptions and failures after cancellation are not worth a warning
                    if (e !is InterruptedException && e !is InterruptedIOException && isActive) {
                        // Logs the throwable together with its message, behind the decoded prefix.
                        Logger.warn(e) { notificationFailurePrefix + e.message }
                    }
                }
            }
        }
    }

    /**
     * Sends a notification based on the provided local state
     */
    protected abstract suspend fun doSendNotificationAndWait()

    companion object {
        // Decoded once, when the companion object is initialised.
        private val strings: Array<String?> = unpackStrings()

        // Splits the packed string table into its entries and decodes each one
        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(5)
            var index = 0
            var packed = ""
            var length = packed.length
            var pieceLength = 3
            var position = -1
            var key = 127
            var secondPart = false
            // Takes one piece per pass. After a piece, the char code at the next position gives
            // the following piece's length. When the first table runs out, the loop switches to
            // the second table with its own key and length and returns once that one is exhausted.
            while (true) {
                position++
                val piece = packed.substring(position, position + pieceLength)
                result[index++] = decode(key, prepare(piece))
                position += pieceLength
                if (position < length) {
                    pieceLength = packed[position].code
                    continue
                }
                if (secondPart) {
                    return result
                }
                packed = ""
                length = packed.length
                pieceLength = 5
                position = -1
                key = 42
                secondPart = true
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-char pieces get an extra xor before the common decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is xored with the key. For example,
                // with key 42 at i = 8, 8 % 7 = 1 gives mask 61, and 42 xor 61 = 23.
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 61
                    2 -> 116
                    3 -> 65
                    4 -> 120
                    5 -> 36
                    else -> 14
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass keeps different subclasses for the same directory unequal.
        if (javaClass != other?.javaClass) return false

        other as IdeNotification

        if (stateKey != other.stateKey) return false

        return true
    }

    /**
     * Hashes the same field equals compares, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        return stateKey.hashCode()
    }
}

/**
 * Evaluated once, when the file's top-level properties are initialised.
 */
private val notificationFailurePrefix: String = decodeFailurePrefix(13, prepareFailurePrefix(""))

private fun prepareFailurePrefix(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
}

private fun decodeFailurePrefix(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // Same scheme as the companion decoder, with its own masks and key.
        val mask = when (i % 7) {
            0 -> 117
            1 -> 34
            2 -> 7
            3 -> 47
            4 -> 47
            5 -> 26
            else -> 70
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
