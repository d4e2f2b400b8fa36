/*
 * Carries out macOS-specific install, autorun, file, URL and event-log tasks, taking every literal
 * path, argument and message from a shared string table that the companion object builds on first
 * access. install probes whether the target is writable, runs three external commands only when it
 * is, then forks two processes and reports failure at the end if the target was unwritable.
 * uninstall and ensureOSIntegration both route through ensureAutorun, which writes or deletes one
 * file under the home directory. Opening files and the proxy settings goes through runOsaScript,
 * while openUrl and openEventLog fall back to the base class or openPath when their first attempt
 * fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File
import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(
    commandLine: CommandLine,
    logFile: File
) : OSIntegrationManagerImpl(commandLine, logFile) {

    override fun install(installTarget: String) {
        val applicationDir = StandardPaths.applicationDir

        // Cleared when the probe write throws; it then skips the external steps below, picks the
        // first launch parameter and raises the final errorResult.
        var targetWritable = true
        // Probe whether the install target can be written to
        val applicationBundlePath = File(installTarget)
        val probeFile = applicationBundlePath / strings[15]
        try {
            probeFile.writeText(strings[53])
        } catch (e: Throwable) {
            Logger.error(strings[54] + probeFile)
            targetWritable = false
        }

        // Runs whether or not the probe succeeded, so no probe file stays in the target;
        // File.delete returns false instead of throwing if nothing was created.
        probeFile.delete()

        Logger.debug(strings[26] + applicationDir + strings[23] + installTarget)
        if (targetWritable) {
            try {
                Logger.info(strings[55] + installTarget)
                // Each external step has its own try: failures of this step and the next log and
                // call errorResult, while the third step only logs a warning.
                Processes.executeProcessAndWait(
                    File(strings[4]),
                    listOf(strings[65], installTarget)
                )
            } catch (t: Throwable) {
                Logger.error(strings[44] + installTarget + " " + t.message)
                errorResult("")
            }

            try {
                Logger.info(strings[64] + applicationDir.absolutePath + strings[20] + installTarget)
                Processes.executeProcessAndWait(
                    File(strings[18]),
                    listOf(strings[43], applicationDir.absolutePath, installTarget)
                )
            } catch (t: Throwable) {
                Logger.error(strings[9] + applicationDir + strings[20] + installTarget + t.message)
                errorResult("")
            }

            try {
                Processes.executeProcessAndWait(
                    File(strings[13]),
                    listOf(strings[17], strings[68], installTarget)
                )
            } catch (t: Throwable) {
                Logger.warn(strings[46] + installTarget + strings[59] + t.message)
            }

            try {
                // Failures while removing this entry are logged only at debug level.
                val leftover = File(installTarget) / strings[19]
                if (leftover.exists()) leftover.delete()
            } catch (t: Throwable) {
                Logger.debug(t)
            }
        }

        try {
            // Falls back to a fixed path when findExecutable returns null.
            val executable = StandardPaths.findExecutable(strings[33]) ?: File(strings[42])
            Processes.forkProcessNoWait(executable, listOf(installTarget))
        } catch (t: Throwable) {
            Logger.error(strings[56] + t.message)
        }
        // Order is a mode flag, a fixed option followed by this process's PID, then optional
        // flags; for example, writable with debug on and minimize off gives [strings[49],
        // strings[38], pid, strings[32]].
        val launchParams = mutableListOf<String>()
        launchParams.add(if (targetWritable) strings[49] else strings[70])
        launchParams.add(strings[38])
        launchParams.add(OS.PID.toString())
        if (commandLine.isMinimize) {
            launchParams.add(strings[6])
        }
        if (commandLine.isDebug) {
            launchParams.add(strings[32])
        }
        try {
            Processes.forkProcessNoWait(applicationBundlePath / strings[25] / strings[47] / strings[11], launchParams)
        } catch (t: Throwable) {
            Logger.error(strings[29])
            errorResult("")
        }

        // An unwritable target still gets both launches above; the error is reported only
        // afterwards, with the target appended.
        if (!targetWritable) {
            errorResult(strings[51] + installTarget)
        }
    }

    override fun uninstall() {
        ensureAutorun(false)
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        // Skipped for snapshot builds or debug runs; ensureAutorun checks snapshot again itself,
        // so uninstall does nothing on snapshot builds.
        if (Build.isSNAPSHOT || commandLine.isDebug) return
        else ensureAutorun(runOnStartup)
    }

    override fun ensureAutorun(enabled: Boolean) {
        if (Build.isSNAPSHOT) return
        val home = StandardPaths.home
        val autorunDir = home / strings[66] / strings[39]
        val autorunFile = autorunDir / strings[12]
        if (enabled) {
            autorunDir.mkdirs()
            Logger.info(strings[3] + autorunFile)
            val executable = StandardPaths.applicationFile

            val logDirectory = logsDirectory / strings[31]
            val errorDirectory = logsDirectory / strings[24]

            // writeText replaces any existing file, so enabling again rewrites it with the current
            // executable and log paths.
            autorunFile.writeText(strings[67] + executable + strings[7] + logDirectory + strings[60] + errorDirectory + strings[21])
        } else {
            Logger.info(strings[45] + autorunFile)
            autorunFile.delete()
        }
    }

    override fun openFile(filename: String) {
        // The filename is escaped so quotes or backslashes in it cannot end the script's string
        // literal early.
        runOsaScript(strings[16] + escapeAppleScriptString(filename) + "")
    }

    override fun editFile(filename: String) {
        tryRunSystemExecutable(strings[69], strings[41], filename)
    }

    override fun openUrl(url: String) {
        // tryRunSystemExecutable reports success as a Boolean; on false the base implementation
        // handles the URL.
        if (tryRunSystemExecutable(strings[69], url)) return

        Logger.info(strings[0] + url + strings[37])
        super.openUrl(url)
    }

    val fileManagerName: String get() = strings[57]

    override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks =
        OSLinksMacApp(StandardPaths.home / strings[35] / strings[22], channelSettings, settingsManager)

    fun openSystemProxySettings() {
        runOsaScript(strings[8])
    }

    override fun openEventLog(eventLogPath: String) {
        val args = listOf(strings[34], eventLogPath)
        try {
            val executable = StandardPaths.findExecutable(strings[36])
            // The non-null assertion turns a failed lookup into an exception caught below, so a
            // missing executable takes the same openPath fallback as a failed launch.
            Processes.forkProcessNoWait(executable!!, args)
        } catch (t: Throwable) {
            Logger.error(strings[40] + eventLogPath + strings[10])
            openPath(eventLogPath)
        }
    }

    override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
        // The current config directory is added as the last pattern; each old path found is mapped
        // to its recent-projects file under the strings[27] subfolder.
        val allOldConfigs = patterns + (StandardPaths.configLocationFile.absolutePath + File.separator + config.directory)
        return getOldPaths(allOldConfigs).map { (_, path) -> ((path / strings[27]) / config.recentProjectsFilename).absolutePath }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again; a"b\ becomes a\"b\\.
     */
    private fun escapeAppleScriptString(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun runOsaScript(script: String) {
        Processes.forkProcessNoWait(File(strings[52]), listOf(strings[14], script))
    }

    companion object {
        // String table decoded once from length-prefixed encoded blocks
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The two blocks fill the 71 slots in order, the second starting at the index the
            // first returns; the unchecked cast relies on every slot being filled.
            val result = arrayOfNulls<String>(71)
            val count = decodeBlock(result, 0, "", '\u001d', 10)
            decodeBlock(result, count, "", '\u0004', 111)
            return result as Array<String>
        }

        /**
         * The first entry's length comes from firstLength, and after each entry the next character
         * holds the next length; the return value is the first unused index.
         */
        private fun decodeBlock(target: Array<String?>, start: Int, data: String, firstLength: Char, key: Int): Int {
            var index = start
            var length = firstLength.code
            var position = 0
            while (true) {
                target[index++] = decodeString(key, decodeChars(data.substring(position, position + length)))
                position += length
                if (position >= data.length) return index
                length = data[position].code
                position++
            }
        }

        /**
         * Only a one-character chunk gets an extra XOR with 0x5d on its single character; longer
         * chunks pass through unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask that cycles every seven positions; at index
         * 8 the mask is 41, so with key 10 the character is XORed with 35.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 55
                    1 -> 41
                    2 -> 95
                    3 -> 110
                    4 -> 43
                    5 -> 102
                    else -> 93
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
