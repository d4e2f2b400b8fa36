/*
 * Reads and writes the IntelliJ-platform part of a tool's settings model, using the channel's VM
 * options file as the source of truth. generateModelSettingsSection fills model.intellij from the
 * active options and from the default options text carried by the feed item.
 * applyModelSettingsSection saves the channel settings, then compares the model's heap value and
 * data location with the file, rewrites only what differs, and calls
 * IntelliJSettings.ensureCorrectSettings after each edit. Log text and property names come from
 * three string tables, each decoded once in the companion object from two encoded blobs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import org.tinylog.kotlin.Logger

class IntelliJSettingsModelSectionProvider(
    private val channelSettings: ChannelSettingsManagerBase,
    private val intelliJPluginsProxy: IntelliJPluginsProxy
) : SettingsModelSectionProvider {

    override fun generateModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel
    ) {
        // Items without IntelliJ platform data leave model.intellij untouched.
        val data = item.feedItem.intelliJPlatform ?: return
        try {
            val vmOptions = item.getActiveVmOptions()
            val xmx = vmOptions.getXmx()
            val defaultXmx = getDefaultXmx(data)
            model.intellij = IntelliJModel(
                xmx,
                defaultXmx,
                dataLocation = getDataLocation(vmOptions)
            )
        } catch (e: Throwable) {
            Logger.debug(e.message)
        }
    }

    private fun getDefaultXmx(data: IntelliJPlatformData): String {
        val vmOptionsContent = data.vmOptionsContent
        val defaultVmOptions = VmOptionsEditor.fromString(vmOptionsContent)
        // If the default options text has no heap setting, a fixed table string is returned and
        // the raw text is logged as an error.
        return defaultVmOptions.getXmx()
            ?: return strings[10].also { Logger.error(strings[2] + vmOptionsContent) }
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        // The settings just loaded are saved back as they are; a failure is routed to errorResult
        // with the exception message.
        val newChannelSettings = channelSettings.loadChannelSettings(item)
        try {
            channelSettings.saveChannelSettings(item, newChannelSettings)
        } catch (e: Throwable) {
            errorResult(strings[1] + e.message, e)
        }

        val vmOptionsFile = item.getChannelVmOptionsPath()
        if (!vmOptionsFile.exists()) {
            errorResult(strings[8] + vmOptionsFile)
        }
        // The file is read once, before any edit, so the data-location comparison below sees the
        // content as it was before the heap change.
        val activeVmOptions = item.getActiveVmOptions()
        val currentXmx = activeVmOptions.getXmx()
        val newXmx = model.intellij?.xmx
        if (newXmx == null) {
            errorResult(strings[5])
        }
        // Plain string comparison, so any textual difference counts as a change and triggers a
        // rewrite.
        if (currentXmx != newXmx) {
            Logger.info(strings[0] + currentXmx + strings[13] + newXmx)
            editVmOptions(vmOptionsFile) {
                setXmx(newXmx)
            }

            IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
        }

        val currentDataLocation = getDataLocation(activeVmOptions)
        val newDataLocation = model.intellij?.dataLocation
        if (currentDataLocation != newDataLocation) {
            Logger.info(strings[3] + currentDataLocation + strings[12] + newDataLocation)
            editVmOptions(vmOptionsFile) {
                val path = newDataLocation.orEmpty().trim().removeSuffix("")
                // A blank or null location clears three system properties; otherwise three
                // properties are set, each to the path plus a table suffix, as a canonical path.
                if (path.isEmpty()) {
                    removeSystemProperty(dataLocationStrings[6])
                    removeSystemProperty(dataLocationStrings[1])
                    removeSystemProperty(dataLocationStrings[3])
                } else {
                    setSystemProperty(dataLocationStrings[8], File("$path${dataLocationStrings[9]}").toNativeSeparatorsInVmOptions())
                    setSystemProperty(dataLocationStrings[2], File("$path${dataLocationStrings[0]}").toNativeSeparatorsInVmOptions())
                    setSystemProperty(dataLocationStrings[7], File("$path${dataLocationStrings[5]}").toNativeSeparatorsInVmOptions())
                }
            }

            IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
        }
    }

    /**
     * The shown location is whatever getCommonDataFolder derives from two system properties.
     */
    private fun getDataLocation(vmOptions: VmOptionsEditor): String {
        return getCommonDataFolder(
            vmOptions.getSystemProperty(strings[7]),
            vmOptions.getSystemProperty(strings[9])
        )
    }

    /**
     * Reads the file from disk on every call, so each caller sees its current content.
     */
    private fun LocalFeedItem.getActiveVmOptions(): VmOptionsEditor {
        val path = getChannelVmOptionsPath()
        return VmOptionsEditor.readVmOptions(path)
    }

    companion object {
        /**
         * Decoded once when the companion object is initialised.
         */
        private val strings = decodeTable(
            "", 17, 124,
            "", 47, 98,
            0x62, intArrayOf(103, 11, 6, 46, 84, 103, 98)
        )

        private val companionStrings = decodeTable(
            "", 18, 35,
            "", 36, 104,
            0x71, intArrayOf(68, 108, 107, 42, 84, 62, 113)
        )

        private val dataLocationStrings = decodeTable(
            "", 7, 108,
            "", 16, 50,
            0xa, intArrayOf(35, 98, 54, 89, 118, 27, 10)
        )

        fun openChannelVmOptionsFile(
            entry: ApplicationManagerModelLocalEntry,
            osIntegrationManager: OSIntegrationManager
        ) {
            val file = entry.localItem.getChannelVmOptionsPath()
            if (!file.exists()) {
                // A missing file is logged and the editor is not opened.
                return Logger.error(companionStrings[5] + file)
            }
            osIntegrationManager.editFile(file.absolutePath)
        }

        fun File.toNativeSeparatorsInVmOptions(): String {
            // Only Windows gets the replacement; other systems return the canonical path as is.
            return if (OS.isWindows()) {
                canonicalPath.replace("", companionStrings[4])
            } else {
                canonicalPath
            }
        }

        // Decodes both encoded blobs of a string table, in order, into one array.
        private fun decodeTable(
            firstBlob: String, firstLength: Int, firstKey: Int,
            secondBlob: String, secondLength: Int, secondKey: Int,
            mask: Int, table: IntArray
        ): Array<String> {
            val out = ArrayList<String>()
            decodeBlob(firstBlob, firstLength, firstKey, mask, table, out)
            decodeBlob(secondBlob, secondLength, secondKey, mask, table, out)
            return out.toTypedArray()
        }

        // Pieces follow one another, each after a character holding its length; the first length is given.
        private fun decodeBlob(
            blob: String,
            firstLength: Int,
            key: Int,
            mask: Int,
            table: IntArray,
            out: MutableList<String>
        ) {
            var length = firstLength
            var index = 0
            while (true) {
                // Example: firstLength 3 and a blob of "abc", a character with code 2, then "de"
                // yields "abc", then "de", then stops at index 6.
                out += decodePiece(blob.substring(index, index + length), key, mask, table)
                index += length
                // Stops once the index reaches the end of the blob, so the last piece carries no
                // trailing length character.
                if (index >= blob.length) return
                length = blob[index].code
                index++
            }
        }

        private fun decodePiece(piece: String, key: Int, mask: Int, table: IntArray): String {
            val chars = piece.toCharArray()
            // Single-character pieces get an extra XOR with the mask before the keyed step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            for (index in chars.indices) {
                // Each character is XORed with the key combined with a table entry that cycles
                // every seven positions, so index 8 uses table[1].
                chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
            }
            // Interned so that equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
