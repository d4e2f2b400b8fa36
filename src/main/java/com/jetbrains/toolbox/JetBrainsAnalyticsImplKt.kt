/*
 * Supplies the event names, on/off state labels, assistant URL and operating-system labels used
 * for statistics, all read from a string table built once when the file class loads. The OS label
 * picks one table entry by checking macOS, Windows and Linux in turn. The flavor and version
 * values build on that label and add Linux release data on Linux. keychainBackend maps a
 * keychain's backend string to a KeychainBackend value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums.KeychainBackend

// Encoded string table, decoded once when the file class is loaded
private val STRINGS: Array<String> = decodeStrings()

@JvmField
val DOWNLOADING_STARTED_EVENT: String = STRINGS[12]
@JvmField
val DOWNLOADING_FINISHED_EVENT: String = STRINGS[10]
@JvmField
val TOOL_ACTION_FAILED: String = STRINGS[5]
@JvmField
val TOOL_ACTION_CANCELLED: String = STRINGS[1]
@JvmField
val TOOL_ACTION_SUCCEEDED: String = STRINGS[16]
@JvmField
val STATE_ENABLED: String = STRINGS[4]
@JvmField
val STATE_DISABLED: String = STRINGS[13]
@JvmField
val FUS_ASSISTANT_URL: String = STRINGS[15]

/**
 * The checks run in this order, so the first matching OS wins, and any other OS gets the last
 * table entry.
 */
internal val OSforStatistics =
    when {
        OS.isMac() -> STRINGS[11]
        OS.isWindows() -> STRINGS[0]
        OS.isLinux() -> STRINGS[2]
        else -> STRINGS[14]
    }

internal val OSFlavorForStatistics =
    when {
        // On Linux the release name is lowercased and appended straight after the OS label, with
        // no separator, and then trimmed.
        OS.isLinux() -> "$OSforStatistics${linuxOsReleaseInfo.name.lowercase()}".trim()
        else -> OSforStatistics
    }

internal val OSVersionForStatistics =
    when {
        // Windows and macOS read a system property, Linux uses the trimmed release version, and
        // any other OS gets an empty string.
        OS.isWindows() || OS.isMac() -> System.getProperty(STRINGS[6])
        OS.isLinux() -> linuxOsReleaseInfo.version.trim()
        else -> ""
    }

/**
 * Returns null for any backend string that matches none of the three entries, so callers must
 * handle an unknown backend.
 */
internal fun keychainBackend(keychain: Keychain): KeychainBackend? {
    return when (keychain.backend) {
        STRINGS[3] -> KeychainBackend.KWallet
        STRINGS[9] -> KeychainBackend.LibSecret
        STRINGS[7] -> KeychainBackend.Fallback
        else -> null
    }
}

// Splits the packed literals into length-prefixed chunks and decodes each one
private fun decodeStrings(): Array<String> {
    // Seventeen slots match the highest index used above, 16; the cast at the end assumes every
    // slot gets filled.
    val result = arrayOfNulls<String>(17)
    var count = 0
    var packed = ""
    var length = packed.length
    var chunkLength = 7
    var offset = -1
    var key = 18
    var secondPart = false
    // Each turn reads chunkLength chars after offset, and the char right after that chunk gives
    // the next chunk's length. When no char remains, the first pass switches to the second source
    // with its own key and start length, and the second pass ends the loop.
    while (true) {
        offset++
        result[count++] = decodeString(key, maskFirst(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = packed[offset].code
            continue
        }
        if (secondPart) {
            break
        }
        packed = ""
        length = packed.length
        chunkLength = 75
        offset = -1
        key = 121
        secondPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Only a one-char string is changed here: its char is XORed with 0x64 before the positional
 * decoding.
 */
private fun maskFirst(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 87
            1 -> 9
            2 -> 76
            3 -> 31
            4 -> 47
            5 -> 111
            else -> 100
        }
        // Each char is XORed with key XOR a mask picked by its index modulo 7, so the masks repeat
        // every seven chars; for example, key 18 at index 7 uses 18 xor 87 = 69.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning lets equal decoded strings share one instance.
    return String(chars).intern()
}
