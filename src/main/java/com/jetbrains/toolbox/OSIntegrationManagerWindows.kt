/*
 * Provides the Windows-specific install, uninstall and desktop integration for the app, mostly by
 * delegating to Win32Integration, Processes and StandardPaths. install copies the running
 * application directory into a per-user bin folder through a staging folder, swaps it with any
 * existing bin via an aside folder, records registry values, then launches the product. uninstall
 * removes the shortcut, autorun and protocol entries that ensureOSIntegration creates. The strings
 * used throughout come from strings4, a table built once when the companion object initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Processes.RunAsMode
import com.jetbrains.toolbox.Win32Integration.RegistryHive
import com.jetbrains.toolbox.util.FileUtil
import java.io.File
import java.io.FilenameFilter
import java.time.Instant
import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {
    override fun install(installTarget: String) {
        // Any throwable from the install is logged and mapped to false, so runProduct is still
        // called with the outcome before the failure is reported.
        val success = try {
            installToBinDirectoryWindowsImpl(binDir)
        } catch (e: Throwable) {
            Logger.error(e, strings4[36] + e.message)
            false
        }
        runProduct(binDir, success)
        if (!success) {
            errorResult(strings4[42])
        }
    }

    /**
     * Recomputed on each access as a fixed subfolder of the per-user local app data location.
     */
    private val binDir: File
        get() = StandardPaths.appLocalDataLocationFile / strings4[41]

    override fun uninstall() {
        Win32Integration.removeStartMenuShortcut()
        Win32Integration.removeAutoRunEntry()
        Win32Integration.unregisterProtocolHandler(strings4[21])
        Win32Integration.deleteRegKey(RegistryHive.RegistryHive_HKCU, strings4[23])
        Win32Integration.deleteRegKey(RegistryHive.RegistryHive_HKCU, strings4[13])
    }

    /**
     * Skipped entirely for snapshot builds or debug runs; autorun is applied last, according to
     * runOnStartup.
     */
    override fun ensureOSIntegration(runOnStartup: Boolean) {
        if (Build.isSNAPSHOT || commandLine.isDebug) return

        Win32Integration.ensureStartMenuShortcut()
        Win32Integration.registerProtocolHandler(strings4[19], OS.applicationExecutable)

        ensureAutorun(runOnStartup)
    }

    override fun ensureAutorun(enabled: Boolean) {
        // Unlike ensureOSIntegration, only the snapshot flag is checked, so a debug run can still
        // toggle autorun.
        if (Build.isSNAPSHOT) return

        if (enabled)
            Win32Integration.ensureAutoRunEntry()
        else
            Win32Integration.removeAutoRunEntry()
    }

    override fun openFile(filename: String) {
        Win32Integration.openExplorerAndSelect(File(filename).canonicalPath)
    }

    override fun openUrl(url: String) {
        // The base class fallback runs only when launching the system executable reports failure.
        if (tryRunSystemExecutable(strings4[30], strings4[3], strings4[44] + url + "")) return
        Logger.info(strings4[29] + url + strings4[25])
        super.openUrl(url)
    }

    val fileManagerName: String
        get() = strings4[8]

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager
    ): OSLinks {
        return OSLinksWindows(strings4[0], channelSettings)
    }

    fun openSystemProxySettings() {
        val explorerExe: File? = StandardPaths.findExecutable(strings4[26])
        // A failed lookup only logs a warning; otherwise the process starts as the current user
        // without being waited on.
        if (explorerExe == null) {
            Logger.warn(strings4[2])
        } else {
            Processes.forkProcessNoWait(
                explorerExe, listOf(strings4[27]), null,
                runAsMode = RunAsMode.RunAsUser
            )
        }
    }

    /**
     * Clears leftover sibling folders, copies the application into a staging folder, moves the
     * current bin aside, moves staging into bin, writes registry info, then deletes the aside
     * copy. Staging and aside names append the current epoch second to the bin path.
     */
    private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
        val absoluteBinPath: String = bin.absolutePath
        Logger.info(strings4[45] + StandardPaths.applicationDir + strings4[34] + absoluteBinPath)
        val newFiles: File = File(absoluteBinPath + strings4[1] + Instant.now().epochSecond)
        val oldFiles: File = File(absoluteBinPath + strings4[22] + Instant.now().epochSecond)
        try {
            // Cleanup failures are only logged; a null listFiles result becomes an empty array.
            val siblingUpdateFiles: Array<File> = bin.parentFile.listFiles(
                FilenameFilter { dir: File?, name: String ->
                    name.startsWith(strings4[9]) || name.startsWith(strings4[15])
                }) ?: emptyArray()
            for (updateFile in siblingUpdateFiles) {
                removeDirectoryRecursive(updateFile)
            }
        } catch (e: Throwable) {
            Logger.warn(e)
        }
        oldFiles.mkdirs()
        val errorPrefix: String = strings4[28]
        try {
            copyRecursively(StandardPaths.applicationDir, newFiles)
        } catch (e: Throwable) {
            errorResult(errorPrefix + strings4[24] + e.message, e)
        }
        if (bin.exists()) {
            // Move the current installation aside, up to 6 attempts
            var i: Int = 0
            var success = false
            // The run block both records the attempt's outcome in success and serves as the loop
            // condition, so i counts failed moves, each followed by a 1 ms sleep.
            while (i < 6 && !(run {
                    success = try {
                        moveFile(bin, oldFiles);
                        true
                    } catch (e: Throwable) {
                        Thread.sleep(1);
                        false
                    }; success
                })) {
                i++
            }
            if (!success)
                errorResult(strings4[7] + bin.absolutePath + strings4[4] + oldFiles.absolutePath + strings4[32])
        }
        try {
            // If placing the staged copy fails, the aside copy is moved back into bin before the
            // error is reported.
            moveFile(newFiles, bin)
        } catch (e: Throwable) {
            moveFile(oldFiles, bin)
            errorResult(strings4[37] + newFiles.absolutePath + strings4[4] + bin.absolutePath + strings4[17])
        }
        // Registry failures are only logged and never fail the install.
        try {
            Win32Integration.writeRegValue(
                RegistryHive.RegistryHive_HKCU,
                strings4[6], strings4[33], Build.version
            )
            // Stored in KiB: 2,560,000 bytes gives 2500, while a null size or one under 1024 bytes
            // gives 0 and skips the second value.
            val dirSize: Long = (FileUtil.directorySize(bin)?.size ?: 0L) / 1024
            if (dirSize > 0)
                Win32Integration.writeRegValue(
                    RegistryHive.RegistryHive_HKCU,
                    strings4[38], strings4[39], dirSize.toString()
                )
        } catch (th: Throwable) {
            Logger.info(th)
        }
        // The aside copy is removed only once the new bin is in place; failures surface through
        // errorResult or exceptions rather than a false return.
        removeDirectoryRecursive(oldFiles)
        Logger.info(strings4[14] + bin + strings4[12])
        return true
    }

    companion object {
        private val strings4: Array<String> =
            buildStrings()

        // Decodes the string table: each block holds length-prefixed entries,
        // the first entry's length is fixed per block.
        private fun buildStrings(): Array<String> {
            val sBlocks: Array<String> = arrayOf("", "")
            val keys = intArrayOf(116, 50)
            val firstLengths = intArrayOf(17, 10)
            val strings = arrayOfNulls<String>(46)
            var k = 0
            for (blockIndex in sBlocks.indices) {
                val sBlock = sBlocks[blockIndex]
                // p holds the current entry length, starting from firstLengths; i starts at -1 so
                // the first increment lands on 0, and after each entry i points at the char whose
                // code gives the next length.
                var p = firstLengths[blockIndex]
                var i = -1
                while (true) {
                    i++
                    val newString: String = decodeString(
                        keys[blockIndex],
                        toCharArrayXor(sBlock.substring(i, i + p))
                    )
                    // k runs across both blocks, so entries fill the 46 slots in block order.
                    strings[k++] = newString
                    i += p
                    if (i < sBlock.length) {
                        p = sBlock[i].code
                    } else break
                }
            }
            // The cast assumes every slot was filled.
            return (strings as Array<String>?)!!
        }

        private fun toCharArrayXor(str: String): CharArray {
            val charArray: CharArray = str.toCharArray()
            // Only single-char entries get an extra XOR with 79 before the general decode.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 79).toChar()
            }
            return charArray
        }

        /**
         * Each char is XORed with the key combined with one of seven constants picked by position
         * mod 7, so the pattern repeats every seven chars, e.g. index 8 uses the constant for
         * index 1.
         */
        private fun decodeString(r: Int, charArray: CharArray): String {
            val length = charArray.size
            for (i in 0 until length) {
                val c = charArray[i]
                charArray[i] = when (i % 7) {
                    0 -> c.code xor (r xor 103)
                    1 -> c.code xor (r xor 98)
                    2 -> c.code xor (r xor 92)
                    3 -> c.code xor (r xor 55)
                    4 -> c.code xor (r xor 105)
                    5 -> c.code xor (r xor 81)
                    else -> c.code xor (r xor 79)
                }.toChar()
            }
            return java.lang.String(charArray).intern()
        }
    }
}
