/*
 * Reads the properties file that a running IDE writes in its channel directory and returns the
 * base url and token from it, or null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import java.io.File
import java.util.Properties
import org.tinylog.kotlin.Logger

/** File in which a running IDE announces its local address and the token that it accepts (properties: baseUrl, token). */
const val INTELLIJ_LOCAL_ADDRESS_FILE: String = ".local-address"

/** The local address that the IDE of this build announced in its channel directory, or null when there is none. */
fun LocalFeedItem.parseIntelliJLocalAddress(): IntelliJLocalAddressInfo? {
    val file = File(channel.channelDirectory, INTELLIJ_LOCAL_ADDRESS_FILE)
    // A missing file gives null without a log entry.
    if (!file.isFile) return null
    return try {
        val properties = Properties().apply { file.reader().use { load(it) } }
        // Both values must be present and not blank; if either is missing, the result is null.
        val baseUrl = properties.getProperty("baseUrl")?.takeIf { it.isNotBlank() } ?: return null
        val token = properties.getProperty("token")?.takeIf { it.isNotBlank() } ?: return null
        IntelliJLocalAddressInfo(baseUrl, token)
    } catch (e: Exception) {
        Logger.warn(e, "Cannot read the local address of $this")
        null
    }
}
