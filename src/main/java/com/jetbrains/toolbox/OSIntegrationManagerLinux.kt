/*
 * Installs and integrates the application on Linux: it copies the running executable into a
 * per-user bin directory, writes desktop entries, icons and an autostart entry, and opens files,
 * URLs and proxy settings through external desktop tools. ensureOSIntegration is the entry point:
 * when the executable is not yet under the bin directory it calls install and ends startup with an
 * exception, otherwise it refreshes the desktop entry and defers to the base class. Every
 * user-visible string, path and command name is read by index from two tables that the companion
 * object builds once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

class OSIntegrationManagerLinux(commandLine: CommandLine, logFile: File, private val executable: String = System.getenv(strings[41])
    ?: StandardPaths.getApplicationFile().absolutePath) : OSIntegrationManagerImpl(commandLine, logFile) {

    /**
     * Replaces the file at the target in three steps (copy to a side file, delete the old target,
     * rename the side file into place). Each step runs only if the previous one succeeded, and
     * success is passed on to runProduct.
     */
    override fun install(installTarget: String) {
        val binDir = getBinDir()
        binDir.mkdir()

        // Wait while processes are still running from the install target.
        val target = installTarget.takeIf { it.isNotEmpty() }?.let { target ->
            var attempts = 6
            // Waits up to six one-second rounds while the process scan still reports a match for
            // the target, then carries on regardless. An empty installTarget skips the wait and
            // falls back to the bin directory plus the application file's name.
            while (attempts > 0 && Processes.scanProcPidCwd(listOf(target))) {
                Thread.sleep(1000)
                attempts -= 1
            }
            target
        } ?: (binDir / StandardPaths.getApplicationFile().name).absolutePath
        Logger.info(strings[55] + target)
        val temporaryFileForRollback = target + strings[16]

        var success = true
        try {
            File(executable).copyRecursively(File(temporaryFileForRollback), overwrite = true)
        } catch (e: Throwable) {
            Logger.error(strings[27] + executable + strings[37] + temporaryFileForRollback)
            success = false
        }

        val targetFile = File(target)
        if (success && targetFile.exists()) {
            success = targetFile.delete()
            if (!success) {
                Logger.error(strings[30] + target)
            }
        }

        if (success) {
            success = File(temporaryFileForRollback).renameTo(targetFile)
            if (!success) {
                Logger.error(strings[0] + temporaryFileForRollback + strings[43] + target)
            }
        }
        // Runs even after a failed step, so whatever file now sits at the target is marked
        // executable.
        targetFile.setExecutable(true)

        runProduct(getBinDir(), success)
        // errorResult is reached only after runProduct has already been called with the failure
        // flag.
        if (!success) errorResult(strings[11])
    }

    override fun uninstall() {
        val desktopFile =
           StandardPaths.getApplicationsLocationFile() / DesktopFilename
        ensureAutorun(false)
        desktopFile.delete()
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        // Failed updates and snapshot builds skip all integration, including the self-install
        // below.
        if (commandLine.isUpdateFailed || Build.isSNAPSHOT) return

        val binDir = getBinDir().absolutePath
        if (!executable.startsWith(binDir)) {
            Logger.info(strings[42])
            install(commandLine.installTarget)
            // Stops normal startup once the copy has been installed.
            throw OSIntegrationManagerImpl.ExitAfterStartupTaskPerformedException(strings[53])
        }

        installDesktopFile()

        super.ensureOSIntegration(runOnStartup)
    }

    private fun getBinDir(): File {
        val base = StandardPaths.getAppLocalDataLocationFile() / strings[49]
        return try {
            // toRealPath resolves symlinks and throws when the directory is missing. In that case
            // the unresolved path is returned, so callers still get a usable location.
            val result = base.toPath().toRealPath().toFile()
            Logger.info(strings[34] + result)
            result
        } catch (err: Throwable) {
            Logger.info(strings[21] + err.message)
            base
        }
    }

    override fun ensureAutorun(enabled: Boolean) {
        if (Build.isSNAPSHOT) return
        // Enabling writes the entry in minimized mode into the autostart directory, creating that
        // directory first. Disabling only deletes a single file.
        if (enabled) {
            val autoStartupDir = StandardPaths.getConfigLocationFile() / strings[26]
            if (!autoStartupDir.exists()) autoStartupDir.mkdir()
            installDesktopFileTo(autoStartupDir, true)
        } else {
            val autoStartupFile = StandardPaths.getConfigLocationFile() / strings[4] / strings[40]
            autoStartupFile.delete()
        }
    }

    override fun openFile(filename: String) {
        // The first tool is given the file itself. The fallback tool is given the parent directory
        // instead. If neither tool is found, nothing is opened.
        val gio = StandardPaths.findExecutable(strings[18])
        if (gio != null) {
            Processes.forkProcessNoWait(gio, listOf(filename), null, runAsMode = Processes.RunAsMode.RunAsUser)
            return
        }

        val xdg = StandardPaths.findExecutable(strings[32])
        if (xdg != null) {
            // Opens the folder containing the file
            Processes.forkProcessNoWait(xdg, listOf(File(filename).parent), null, runAsMode = Processes.RunAsMode.RunAsUser)
        }
    }

    override fun openUrl(url: String) {
        // Falls back in order: the first system executable, then a second one only when the
        // current desktop name contains a given value, and finally the base implementation,
        // logging before the base call.
        if (!OSIntegrationManagerImpl.tryRunSystemExecutable(strings[50], url)) {
            if (OS.xdgCurrentDesktop.contains(strings[15], ignoreCase = true)) {
                if (OSIntegrationManagerImpl.tryRunSystemExecutable(strings[20], url)) {
                    return
                }
            }
            Logger.info(strings[31] + url + strings[12])
            super.openUrl(url)
        }
    }

    fun getFileManagerName(): String {
        val fileManager = StandardPaths.findExecutable(strings[7])
        // Returns one of two fixed names: the first only when the looked-up executable exists and
        // is a regular file.
        return if (fileManager != null && fileManager.isFile && fileManager.exists()) strings[33] else strings[10]
    }

    override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinksLinux {
        return StandardPaths.getApplicationsLocationFile().path.let {
            OSLinksLinux(it, channelSettings)
        }
    }

    fun openSystemProxySettings() {
        // A missing variable is treated as an empty name. The prefix and substring checks run
        // before the exact matches, so they take priority over them.
        val desktop: String = System.getenv(strings[9]) ?: ""
        if (desktop.startsWith(strings[2])) {
            runSystemExecutable(listOf(strings[58]), listOf(strings[5]))
            return
        }
        if (desktop.contains(strings[3], ignoreCase = true)) {
            runSystemExecutable(listOf(strings[51], strings[35]), listOf(strings[45]))
            return
        }
        when (desktop) {
            strings[22] -> {
                runSystemExecutable(listOf(strings[57]), listOf(strings[45]))
            }
            strings[19] -> {
                runSystemExecutable(listOf(strings[38], strings[39]), listOf(strings[36]))
            }
            strings[47] -> {
                runSystemExecutable(listOf(strings[24]))
            }
            else -> Logger.warn(strings[13] + desktop)
        }
    }

    companion object {
        // Encoded string tables, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(59)
            var index = 0
            // Each table is filled from two blocks. The index returned by the first call tells the
            // second where to continue.
            index = decodeBlock("", 27, 118, result, index, ::decodeClassChunk)
            decodeBlock("", 17, 100, result, index, ::decodeClassChunk)
            result as Array<String>
        }

        @Suppress("UNCHECKED_CAST")
        private val companionStrings: Array<String> = run {
            val result = arrayOfNulls<String>(46)
            var index = 0
            index = decodeBlock("", 8, 89, result, index, ::decodeCompanionChunk)
            decodeBlock("", 34, 76, result, index, ::decodeCompanionChunk)
            result as Array<String>
        }

        @JvmField
        val DesktopFilename = strings[44]

        fun installDesktopFile() {
            val iconFile = File(OSLinksLinux.iconFilename)

            try {
                // A read-only existing icon is made owner-writable so it can be overwritten. A
                // missing resource throws through `!!`, and any failure here is only logged, so
                // the desktop file is still written.
                if (iconFile.exists() && !iconFile.canWrite()) {
                    iconFile.setWritable(true, true)
                }
                javaClass.getResourceAsStream(companionStrings[15])!!.use { iconStream ->
                    FileOutputStream(iconFile).use { output ->
                        iconStream.copyTo(output)
                    }
                }
                // After the copy the icon is readable by everyone, writable only by its owner and
                // not executable.
                iconFile.setReadable(true, false)
                iconFile.setWritable(true, true)
                iconFile.setExecutable(false, false)
            } catch (err: Throwable) {
                Logger.error(err, companionStrings[8])
            }


            val applicationsDir = StandardPaths.getApplicationsLocationFile()
            if (!applicationsDir.exists()) applicationsDir.mkdirs()

            installDesktopFileTo(applicationsDir, false)
            OSLinksLinux.updateIconCache()
        }

        fun installDesktopFileTo(dir: File, minimized: Boolean) {
            val desktopFile = File(dir, companionStrings[33])
            // The executable comes from an environment variable when set, otherwise from the
            // application file. Then a suffix chosen by the minimized flag is appended, which is
            // how the autostart and menu entries differ.
            val targetExecutable = (System.getenv(companionStrings[9]) ?: StandardPaths.getApplicationFile().absolutePath) + (if (minimized) companionStrings[35] else companionStrings[6])
            val baseUsrBin = StandardPaths.getAppLocalDataLocationFile() / companionStrings[11]
            val env = mutableMapOf(
                companionStrings[41] to baseUsrBin.absolutePath,
                companionStrings[22] to targetExecutable,
                companionStrings[42] to companionStrings[13],
                companionStrings[19] to companionStrings[10],
                companionStrings[32] to companionStrings[23],
                companionStrings[14] to companionStrings[40],
                companionStrings[29] to companionStrings[34],
                companionStrings[30] to companionStrings[1],
                companionStrings[3] to companionStrings[45],
                companionStrings[31] to companionStrings[20])
            val actions = mapOf(
                companionStrings[38] to companionStrings[4],
                companionStrings[24] to companionStrings[21],
                companionStrings[12] to companionStrings[37],
                companionStrings[2] to companionStrings[36]
            )
            OSLinksLinux.writeDesktopFile(desktopFile.absolutePath, env, actions)
            Logger.info(companionStrings[28] + desktopFile.absolutePath)

            Logger.info(companionStrings[25])
            // Refreshes the icon cache by waiting on an external tool with three arguments. A
            // missing tool goes to errorResult, and any throwable from it or from the tool is
            // logged, not propagated.
            try {
                val gtkUpdateIconCache = StandardPaths.findExecutable(companionStrings[0])
                        ?: errorResult(companionStrings[44])
                Processes.executeProcessAndWait(gtkUpdateIconCache, listOf(companionStrings[27], companionStrings[7], companionStrings[43]))
            } catch (err: Throwable) {
                Logger.error(err, companionStrings[17])
            }
        }

        fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
            // Candidates are tried in list order, and the first one found on the search path wins.
            // If none is found, the first name is run from a fixed directory. An empty list makes
            // first() throw.
            val executable = executables.firstNotNullOfOrNull { StandardPaths.findExecutable(it) }
            if (executable != null) {
                Processes.forkProcessNoWait(executable, arguments, null, runAsMode = Processes.RunAsMode.RunAsUser)
                return
            }

            Processes.forkProcessNoWait(File(companionStrings[16], executables.first()), arguments, null, runAsMode = Processes.RunAsMode.RunAsUser)
        }

        // Splits an encoded block into length-prefixed chunks and decodes each one into the target table
        private fun decodeBlock(
            block: String,
            firstLength: Int,
            seed: Int,
            target: Array<String?>,
            start: Int,
            decode: (Int, String) -> String
        ): Int {
            // The first chunk's length is passed in. Every later chunk is preceded by one
            // character whose code is that chunk's length. With firstLength 3, position moves from
            // -1 to 0, chunk [0,3) is decoded, position becomes 3, the character at 3 gives the
            // next length, and the next chunk starts at 4. The function returns the next free
            // index.
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(seed, block.substring(position, position + length))
                position += length
                if (position >= block.length) return index
                length = block[position].code
            }
        }

        /**
         * Each character is XORed with seed XOR a mask chosen by its position modulo 7. For seed
         * 118 at position 9, 9 % 7 = 2 picks 65, and 118 XOR 65 = 55. A one-character chunk is
         * XORed with 0x38 first. The result is interned, so equal entries share one instance.
         */
        private fun decodeClassChunk(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 94
                    1 -> 111
                    2 -> 65
                    3 -> 37
                    4 -> 83
                    5 -> 85
                    else -> 56
                }
                chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Works like decodeClassChunk but with its own seven masks and an extra XOR of 8 for
         * one-character chunks. Its output fills companionStrings rather than strings.
         */
        private fun decodeCompanionChunk(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 57
                    1 -> 78
                    2 -> 63
                    3 -> 77
                    4 -> 43
                    5 -> 34
                    else -> 8
                }
                chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
