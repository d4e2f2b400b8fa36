/*
 * Decides, when an application is uninstalled, whether to open its uninstall feedback. It acts
 * only if the feed item carries uninstall feedback and no other local item of the same application
 * type, on a different channel, has isDetected false. Either outcome is logged with messages from
 * a string table. The companion builds that table once when it is initialized, by splitting
 * segments into length-prefixed chunks and XOR-transforming each character.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback
import org.tinylog.kotlin.Logger

internal class UninstallFeedbackHandler(
    private val locals: LocalApplications,
    private val openUrl: (RemoteFeedItem, UninstallFeedback) -> Unit
) : ApplicationHandler() {
    override val name: String
        get() = decodedStrings[5]

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        // Returns early, without logging, when the feed item has no uninstall section or that
        // section has no feedback.
        val feedback = item.feedItem.uninstall?.feedback ?: return
        // A replacement is another local item with the same application type on a different
        // channel whose isDetected is false.
        val hasReplacement = locals.localItems.value.any {
            it.applicationType == item.applicationType
                    && it.channelId != item.channelId
                    && it.isDetected.not()
        }

        if (hasReplacement.not()) {
            Logger.info("${decodedStrings[4]}${item.applicationType}${decodedStrings[3]}")
            // Hands both the feed item and its feedback to the injected callback, which does the
            // actual opening.
            openUrl(item.feedItem, feedback)
        } else {
            Logger.info("${decodedStrings[2]}${item.applicationType}")
        }
    }

    companion object {
        private val decodedStrings: Array<String> = decodeStrings()

        // The strings are stored XOR-encoded in two segments of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // The six slots are filled in order: the first segment starts at index 0, and the
            // second continues from the index the first returns.
            val strings: Array<String> = Array(6) { "" }
            var decodedStringInd = 0
            decodedStringInd = decodeSegment("", 7, 40, strings, decodedStringInd)
            decodeSegment("", 51, 51, strings, decodedStringInd)
            return strings
        }

        /**
         * Each chunk after the first is preceded by one char whose code is that chunk's length.
         * For example, with firstLength 3 the first chunk is [0,3), index 3 holds the next length,
         * and the pos++ at the top of the loop skips it so the next chunk starts at 4.
         */
        private fun decodeSegment(data: String, firstLength: Int, xorval: Int, out: Array<String>, start: Int): Int {
            var decodedStringInd = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                out[decodedStringInd++] = decode(xorval, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) {
                    return decodedStringInd
                }
                chunkLength = data[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val decodedChars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x34 before the common per-position
            // step.
            if (decodedChars.size < 2) decodedChars[0] = (decodedChars[0].code xor 0x34).toChar()
            return decodedChars
        }

        private fun decode(xorval: Int, decodedChars: CharArray): String {
            for (decodedCharsInd in decodedChars.indices) {
                // The mask repeats every 7 character positions and is XORed with the segment's
                // xorval before it is applied.
                val keyMask = when (decodedCharsInd % 7) {
                    0 -> 24
                    1 -> 37
                    2 -> 89
                    3 -> 42
                    4 -> 74
                    5 -> 95
                    else -> 52
                }
                decodedChars[decodedCharsInd] = (decodedChars[decodedCharsInd].code xor (xorval xor keyMask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(decodedChars).intern()
        }
    }
}
