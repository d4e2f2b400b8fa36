/*
 * Provides two identifiers kept in LocalSettingsStore: a user id that is a random UUID, and a
 * device id made of a date prefix, an OS digit and a random UUID. Each function returns the stored
 * value when it is present. The device id must also match a validation pattern. Otherwise the
 * function generates a new value and writes it to the store.
 */
@file:JvmName("UseridsKt")

package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

// string table, decoded when the file class loads
private val STRINGS: Array<String> = decodeStrings()

/**
 * Walks chunks in the same way as the update filter's table, with ten slots and two blobs, each
 * blob with its own key.
 */
private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(10)
    var count = 0
    var blob = ""
    var length = "".length
    var chunkLength = '2'.code
    var offset = -1
    var key = 97
    var lastBlob = false
    while (true) {
        offset++
        table[count++] = decode(key, unmaskSingle(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = blob[offset].code
            continue
        }
        if (lastBlob) {
            break
        }
        blob = ""
        length = "".length
        chunkLength = '\b'.code
        offset = -1
        key = 18
        lastBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

fun userIdOnMachine(): String =
    LocalSettingsStore.instance.readSetting("", STRINGS[9]) ?: UUID.randomUUID().toString().also {
        LocalSettingsStore.instance.writeSetting("", STRINGS[4], it)
    }

fun deviceId(): String {
    val deviceId = LocalSettingsStore.instance.readSetting("", STRINGS[6])
    // a missing or malformed id is replaced by a newly generated one
    return deviceId?.takeIf { deviceIdIsValid(it) } ?: generateDeviceId()
}

private fun deviceIdIsValid(deviceId: String): Boolean {
    return Regex(STRINGS[7]).matches(deviceId)
}

private fun generateDeviceId(): String {
    // Locale.US and DecimalStyle.STANDARD keep the date digits ASCII whatever the default locale
    // is.
    val format = DateTimeFormatter.ofPattern(STRINGS[3], Locale.US).withDecimalStyle(DecimalStyle.STANDARD)
    val buildDate = format.format(LocalDate.now())

    // A date that fails the pattern is replaced by a fixed prefix from the table.
    val datePrefix = if (Regex(STRINGS[8]).matches(buildDate)) buildDate else null
    val deviceId = (datePrefix ?: STRINGS[5]) + when {
        // The OS digit sits between the prefix and the UUID; on macOS the id is the prefix, then
        // "2", then the UUID text.
        OS.isWindows() -> 1
        OS.isMac() -> 2
        OS.isLinux() -> 3
        else -> 0
    } + UUID.randomUUID()

    LocalSettingsStore.instance.writeSetting("", STRINGS[1], deviceId)
    return deviceId
}

private fun unmaskSingle(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 6).toChar()
    }
    return chars
}

/**
 * Uses the same scheme with its own mask cycle: with key 97, index 0 uses 97 xor 15 = 110.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 15
            1 -> 82
            2 -> 102
            3 -> 73
            4 -> 31
            5 -> 14
            else -> 6
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
