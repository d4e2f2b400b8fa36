/*
 * Chooses a per-platform log directory and prunes the files in a given folder. The path parts and
 * messages come from tables that unpackStrings and unmask build once, when first used, by XOR-ing
 * each character with a key and a seven-entry mask. In cleanup, files under the main log path are
 * skipped, files with one suffix beyond the two newest are deleted, and then files older than
 * fourteen days are deleted. Any failure outside a single delete is logged as a warning.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.time.Instant
import org.tinylog.kotlin.Logger

// Packed string table: each chunk is preceded by its length and unmasked with the given key.
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(16)
    val masks = intArrayOf(80, 125, 19, 114, 109, 87, 71)
    val count = unpackStrings("", 7, 125, 0x47, masks, table, 0)
    unpackStrings("", 28, 33, 0x47, masks, table, count)
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private object LogFileSuffix {
    val messages: Array<String> = run {
        val table = arrayOfNulls<String>(3)
        unpackStrings("", 2, 58, 0x78, intArrayOf(8, 53, 93, 119, 22, 126, 120), table, 0)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }
}

/**
 * Reads chunks in a row, each one's length taken from the character just before it (the first
 * length is passed in), and returns the next free index so a second call can append to the same
 * table.
 */
private fun unpackStrings(
    packed: String,
    firstLength: Int,
    key: Int,
    singleCharMask: Int,
    masks: IntArray,
    out: Array<String?>,
    start: Int
): Int {
    var index = start
    var length = firstLength
    var pos = -1
    while (true) {
        pos++
        out[index++] = unmask(packed.substring(pos, pos + length), key, singleCharMask, masks)
        pos += length
        if (pos >= packed.length) {
            return index
        }
        length = packed[pos].code
    }
}

/**
 * A one-character text gets an extra XOR first; each position i then uses masks[i % 7], so
 * positions 1 and 8 share a mask.
 */
private fun unmask(text: String, key: Int, singleCharMask: Int, masks: IntArray): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * On macOS the path is built from four segments under the home folder; elsewhere it is one segment
 * under the app's local data folder.
 */
val logsDirectory: File = if (OS.isMac()) {
    val home = StandardPaths.home
    home / strings[9] / strings[6] / strings[3] / strings[0]
} else {
    StandardPaths.appLocalDataLocationFile / strings[1]
}

fun File.cleanupLogsFolder() {
    val dir = this
    val handlers = ApplicationManagerImpl.applicationHandlers()
    // Removes two files named after this process id, and ignores any failure.
    runCatching {
        val pid = ProcessHandle.current().pid()
        (dir / (strings[12] + pid + strings[5])).delete()
        (dir / (strings[4] + pid + strings[10])).delete()
    }
    val toolboxLog = (logsDirectory / strings[8]).getCanonicalPath()
    try {
        // The walk is a lazy sequence, so each filter below walks the folder again; a failed
        // timestamp read falls back to now, so that file never counts as expired.
        val allLogFiles = dir.walkBottomUp().filterNot { file ->
            return@filterNot file.canonicalPath.startsWith(toolboxLog)
        }.map { file ->
            file to kotlin.runCatching { Instant.ofEpochMilli(file.lastModified()) }.getOrElse { Instant.now() }
        }
        // Sorted newest first, so drop(2) keeps the two newest matching files.
        val olderLogFiles = allLogFiles.filter { file ->
            return@filter file.first.name.endsWith(LogFileSuffix.messages[1])
        }.sortedWith(Comparator { pair, pair2 ->
            return@Comparator kotlin.comparisons.compareValues(pair2.second, pair.second)
        }).drop(2)
        for (oldLogFile in olderLogFiles) {
            Logger.info(strings[11] + oldLogFile.first + strings[2])
            kotlin.runCatching { oldLogFile.first.delete() }
            if (handlers == null) {
                break
            }
        }
        // Only strictly more than fourteen days old counts.
        val expiredLogFiles = allLogFiles.filter { logFile ->
            return@filter Duration.between(logFile.second, Instant.now()) > Duration.ofDays(14L)
        }
        for (pair in expiredLogFiles) {
            Logger.info(strings[15] + pair.first + strings[13])
            runCatching { pair.first.delete() }
            if (handlers == null) {
                return
            }
        }
    } catch (e: Throwable) {
        Logger.warn(e, strings[14] + e.message)
    }
}
