package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import org.tinylog.kotlin.Logger
import java.io.File

// String constants are kept encoded and decoded once when the file class loads.
private val strings: Array<String> = decodeInstallerStrings()

internal fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
    val toolsDir = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)).div(strings[2]).div(strings[13])
    Logger.info(strings[6] + toolsDir)
    val result = mutableListOf<InstalledDotNetTool>()
    
    val installations = toolsDir.listFiles()
    if (installations == null) {
        Logger.info(strings[15] + toolsDir)
        return emptyList()
    }

    for (installation in installations) {
        val toolSettingsFile = installation.div(strings[14])
        if (!toolSettingsFile.exists()) {
            Logger.info(strings[9] + toolSettingsFile)
            continue
        }

        try {
            val toolVersion = toolSettingsFile.readBytes().parseJsonObject(toolSettingsFile.path)
            val version = toolVersion[strings[7]].toInt()
            val revision = toolVersion[strings[3]].toInt()
            val command = toolVersion[strings[4]].toObject()
            val name = command[strings[11]].asString()
            val entryPoint = command[strings[5]].asString()
            val directory = command[strings[1]].toInt()

            val tool = InstalledDotNetTool(installation, version, revision, name, entryPoint, directory)
            Logger.info(strings[10] + tool)
            result += tool
        } catch (e: Throwable) {
            Logger.warn(e, strings[0] + installation)
        }
    }

    return result
}

private fun decodeInstallerStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(16)
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = 33
    var offset = -1
    var seed = 27
    var lastPart = false
    while (true) {
        offset++
        decoded[index++] = decodeInstallerString(seed, toInstallerChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = data[offset].code
            continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        chunkLength = 8
        offset = -1
        seed = 51
        lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun toInstallerChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x50).toChar()
    return chars
}

private fun decodeInstallerString(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 11
            1 -> 103
            2 -> 121
            3 -> 67
            4 -> 108
            5 -> 108
            else -> 80
        }
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}
