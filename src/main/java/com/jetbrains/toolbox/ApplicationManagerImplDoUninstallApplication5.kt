package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUninstall

/**
 * Records an uninstall action for a local application. Product, build and manuallyInstalled (set
 * from isDetected) come from the LocalFeedItem, and the result is the second entry of a two-entry
 * string table decoded once by the companion object. An instance is itself a function that fills
 * in a ToolActionUninstall, so it can be handed over as that record's initializer.
 */
internal class ApplicationManagerImplDoUninstallApplication5(private val local: LocalFeedItem) : (ToolActionUninstall) -> Unit {
    override fun invoke(uninstall: ToolActionUninstall) {
        uninstall.product = local.applicationType
        uninstall.build = local.feedItem.build
        // The result always comes from entry 1 of the decoded table, independent of the local
        // item.
        uninstall.result = STRINGS[1]
        uninstall.manuallyInstalled = local.isDetected
    }

    companion object {
        // Encoded strings, packed as length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(2)
            var index = 0
            val packed = ""
            val length = packed.length
            // The unprefixed first chunk uses this fixed length of 15. Every later length is the
            // char code found just before its chunk.
            var chunkLength = 15
            // The offset begins at -1 so the first increment gives 0. Later increments skip the
            // length char. For example, the first chunk spans offsets 0–14, the length sits at 15,
            // and the next chunk starts at 16.
            var offset = -1
            while (true) {
                offset++
                strings[index++] = decode(92, decodeChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // The loop ends once the offset reaches the end of the packed text. The array has
                // room for at most two decoded strings.
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            strings as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk of a single char is first XORed with 0x30. Longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 108
                    2 -> 20
                    3 -> 103
                    4 -> 76
                    5 -> 2
                    else -> 48
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning returns the JVM's pooled instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }
}
