/*
 * Moves locally installed packages of one application type over to a service connection. It waits
 * for local detection, then picks every detected item whose type equals an entry of the string
 * table. It uninstalls each of those items and then asks the service manager to connect with a new
 * DataloreServiceConfig. The type, the log texts and the service id all come from that table,
 * which is built once when the file loads. Failures while uninstalling or connecting are logged
 * and never propagate to the caller.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import org.tinylog.kotlin.Logger

// Strings are stored encoded and decoded once when the file class is loaded
private val strings: Array<String> = decodeStrings()

/**
 * Walks the source in chunks, where the character after each chunk gives the length of the next
 * one. Each chunk is decoded with the current key. When the first source is used up, it switches
 * once to a second source with its own key and first length, then stops.
 */
private fun decodeStrings(): Array<String> {
    val result = Array(8) { "" }
    var count = 0
    var source = ""
    var key = 60
    var chunkLength = '/'.code
    var secondPart = false
    var index = -1
    while (true) {
        index++
        result[count++] = decode(key, prepare(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < source.length) {
            chunkLength = source[index].code
            continue
        }
        if (secondPart) break
        secondPart = true
        source = ""
        key = 9
        chunkLength = '*'.code
        index = -1
    }
    return result
}

/**
 * Only one-character chunks get this extra XOR; longer chunks pass through unchanged.
 */
private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5d).toChar()
    }
    return chars
}

/**
 * Each character is XORed with the key XOR a mask that repeats every 7 positions, and the result
 * is interned.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 50
            1 -> 16
            2 -> 49
            3 -> 2
            4 -> 84
            5 -> 113
            else -> 93
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Deprecated("Remove in 1.25")
suspend fun migrateDatalore(
    serviceManager: ServiceManager,
    applicationManager: ApplicationManager,
    localApplications: LocalApplications,
    snackbarManager: SnackbarManager,
    uiGlobalState: UIGlobalState
) {
    // Waits for the first detection pass so the filter below reads detected items.
    localApplications.awaitInitialDetection()

    val datalorePackages = localApplications.localItems.value.filter {
        it.applicationType == strings[5]
    }
    // With no matching packages the function logs and returns, so connect is never attempted.
    if (datalorePackages.isEmpty()) {
        return Logger.info(strings[4])
    }

    Logger.info("${strings[7]}${datalorePackages.joinToString()}")

    // One try wraps the whole loop, so a failing uninstall skips the remaining packages but the
    // connect step below still runs.
    try {
        datalorePackages.forEach { datalore ->
            applicationManager.uninstallApplication(datalore.applicationType, datalore.channelId)
        }
    } catch (e: Throwable) {
        Logger.error(e, "${strings[6]}${e.message}")
    }

    Logger.info(strings[1])

    // A failed connect is logged rather than thrown.
    try {
        strings[2].let {
            serviceManager.connect(it, DataloreServiceConfig())
        }
    } catch (e: Throwable) {
        Logger.error(e, strings[3])
    }
}
