/*
 * Launches an installed application for a local feed item, choosing the route from the platform
 * and the package description. On macOS, start first tries dmg_execute and falls back to the
 * type-based dispatch. That dispatch sends the call to the package's own command or to the handler
 * that matches the package type. Each handler resolves an executable file and an argument list and
 * hands them to executeProcess, which either waits for the process or forks it. Only forked
 * launches consult runAsMode, which may block while it loads channel settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Processes.RunAsMode
import com.jetbrains.toolbox.Processes.RunAsMode.RunAsAdministrator
import com.jetbrains.toolbox.Processes.RunAsMode.RunAsUser
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class ApplicationRunAction(private val item: LocalFeedItem, private val appSettings: ChannelSettingsManager) {
    /**
     * On macOS, any Throwable from dmg_execute is only logged, and the dispatch below then runs,
     * so a Dmg package on macOS can reach dmg_execute a second time.
     */
    fun start(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = emptyMap()) {
        Logger.info("${encodedStrings[12]}${item.feedItem}${encodedStrings[26]}${item.installDir}${encodedStrings[13]}${arguments}")

        if (OS.isMac()) {
            try {
                dmg_execute(arguments, wait, background, additionalEnvironment)
                return
            } catch (e: Throwable) {
                Logger.info("${encodedStrings[25]}${item.applicationDir}${encodedStrings[4]}${e.message}")
            }
        }

        val appPackage = item.feedItem.`package`

        val command = appPackage.command
        // A non-empty command takes precedence over the package type, so even a Dmg or Run package
        // that declares a command is launched through execute_command.
        if (command != "") {
            execute_command(command, arguments, wait, additionalEnvironment)
        } else if (appPackage.type == ApplicationPackageType.Dmg) {
            dmg_execute(arguments, wait, background, additionalEnvironment)
        } else if (appPackage.type == ApplicationPackageType.Run || appPackage.type == ApplicationPackageType.Copy) {
            execute_run(arguments, wait, additionalEnvironment)
        } else {
            // Unsupported package types are logged with the full package JSON before errorResult
            // reports only the type.
            Logger.error("${encodedStrings[2]}${appPackage.toJson()}")
            errorResult("${encodedStrings[15]}${appPackage.type}${encodedStrings[24]}")
        }
    }

    /**
     * With no caller arguments, the macOS background and open routes add no package arguments at
     * all, while the command and Run routes still pass the package arguments.
     */
    fun startActivateFrame() = start(emptyList())

    fun startActivateProject(projectPath: String) {
        // A missing project path throws before any process is started or any log line is written.
        if (!File(projectPath).exists())
            throw Exception("${encodedStrings[5]}$projectPath")

        start(listOf(projectPath))
    }

    fun startActivateProtocol(url: String) = start(listOf(url))

    /**
     * Resolves the application bundle, then tries three launch forms in order: the plist
     * executable in background mode, the package command or plist executable, and finally a fixed
     * program given the bundle path.
     */
    private fun dmg_execute(arguments: List<String>,
                            wait: Boolean,
                            background: Boolean,
                            additionalEnvironment: Map<String, String>) {

        if (!OS.isMac()) {
            errorResult(encodedStrings[21])
        }

        val installDir = File(item.installDir)
        if (!installDir.exists()) {
            errorResult("${encodedStrings[27]}${installDir.canonicalPath}")
        }

        // When lookingAppUnderInstallDir is set, the bundle is searched for inside installDir;
        // otherwise installDir itself must be the bundle and must end with the table's fixed
        // suffix.
        val appFile = if (item.feedItem.`package`.lookingAppUnderInstallDir) {
            getMacAppUnderDirectory(installDir)
        }
        else {
            if (!installDir.canonicalPath.endsWith(encodedStrings[14])) {
                errorResult("${encodedStrings[11]}${installDir.canonicalPath}")
            }

            installDir
        }

        Logger.debug("${encodedStrings[29]}$appFile")

        if (background) {
            // The background route falls through to the routes below when the plist yields no
            // executable.
            val executablePath = PlistHelper.resolveExecutablePath(item.applicationDir)
            if (executablePath != null) {
                executeProcess(executablePath,
                               if (arguments.isNotEmpty()) {
                                   item.feedItem.`package`.arguments + arguments
                               }
                               else {
                                   emptyList()
                               },
                               wait,
                               additionalEnvironment)
                return
            }
        }

        // try use custom command first
        if (item.feedItem.`package`.command.isNotEmpty()) {
            // The command is resolved relative to applicationDir; if that file is absent, the
            // plist executable is used, and if both are null the generic launcher below runs.
            var fileToRun: File? = item.applicationDir / item.feedItem.`package`.command
            if (fileToRun?.exists() != true) {
                fileToRun = PlistHelper.resolveExecutablePath(item.applicationDir)
            }

            if (fileToRun != null) {
                executeProcess(fileToRun,
                               item.feedItem.`package`.arguments + arguments,
                               wait, additionalEnvironment)
                return
            }
        }

        // The fallback passes the bundle path to a fixed program, and adds a fixed entry followed
        // by package and caller arguments only when caller arguments exist.
        val args = mutableListOf(encodedStrings[20],
                                 appFile.canonicalPath)
        if (arguments.isNotEmpty()) {
            args.add(encodedStrings[22])
            args.addAll(item.feedItem.`package`.arguments)
            args.addAll(arguments)
        }

        executeProcess(File(encodedStrings[16]), args, wait, additionalEnvironment)
    }

    private fun execute_command(execPath: String,
                                arguments: List<String>,
                                wait: Boolean,
                                additionalEnvironment: Map<String, String>) {
        // The command path is resolved under installDir by getPathUnderRootDirectory, and package
        // arguments always precede caller arguments.
        val pathToRun = getPathUnderRootDirectory(File(item.installDir), execPath)

        executeProcess(pathToRun,
                       item.feedItem.`package`.arguments + arguments,
                       wait, additionalEnvironment)
    }

    private fun execute_run(arguments: List<String>,
                            wait: Boolean,
                            additionalEnvironment: Map<String, String>) {
        // Run and Copy packages are launched this way only on Windows.
        if (!OS.isWindows()) {
            errorResult(encodedStrings[8])
        }

        val installDir = File(item.installDir)
        if (!installDir.exists()) {
            errorResult("${encodedStrings[3]}${installDir.canonicalPath}")
        }

        // Exactly one file in installDir may carry the table's suffix; zero or several matches
        // fail, and so does a null listing, in which case the report shows null instead of names.
        val files = installDir.listFiles { file -> file.name.endsWith(encodedStrings[19]) }
        if (files == null || files.size != 1) {
            val report = "${encodedStrings[1]}${files?.joinToString(encodedStrings[30])}"
            Logger.debug(report)
            errorResult(report)
        }

        val file = files.first()
        Logger.debug("${encodedStrings[9]}$file")

        executeProcess(file,
                       item.feedItem.`package`.arguments + arguments,
                       wait, additionalEnvironment)
    }

    /**
     * The working directory is always the executable's parent directory, and the waiting branch
     * passes no run-as mode, so elevation applies only to forked launches.
     */
    private fun executeProcess(path: File,
                               arguments: List<String>,
                               wait: Boolean,
                               additionalEnvironment: Map<String, String>) {
        if (wait) {
            Processes.executeProcessAndWait(
                    path, arguments,
                    path.parentFile,
                    additionalEnvironment)
        }
        else {
            Processes.forkProcessNoWait(
                    path, arguments,
                    path.parentFile,
                    additionalEnvironment,
                    runAsMode())
        }
    }

    /**
     * The item's own flag wins; otherwise channel settings are loaded synchronously through
     * runBlocking, which blocks the calling thread, and null settings mean running as the user.
     */
    private fun runAsMode(): RunAsMode {
        if (item.runAsAdministrator)
            return RunAsAdministrator

        val settings = runBlocking { appSettings.loadChannelSettings(item) }
                       ?: return RunAsUser

        if (settings.runAsAdmin)
            return RunAsAdministrator

        return RunAsUser
    }

    companion object {
        /**
         * Filled once, when the companion object is first initialized, and then shared by every
         * instance.
         */
        private val encodedStrings: Array<String> = decodeStringTable()

        // Builds the string table from two encoded blocks, each entry prefixed by its length.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStringTable(): Array<String> {
            // The table has 33 slots. Each pass decodes chunk characters after pos, then reads the
            // next character as the next entry's length. Once a block is exhausted, the second
            // block restarts with its own first length and key, and the loop ends after that
            // block.
            val result = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 9
            var pos = -1
            var key = 65
            var lastBlock = false
            while (true) {
                pos++
                result[count++] = decryptString(key, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = data.length
                chunk = 8
                pos = -1
                key = 81
                lastBlock = true
            }
            return result as Array<String>
        }

        /**
         * Only single-character entries receive an extra XOR with a fixed constant before
         * decryptString runs.
         */
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = ((c[0].code) xor 78).toChar()
            }
            return c
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles through seven
         * values by position; interning lets equal results share one instance.
         */
        private fun decryptString(key: Int, c: CharArray): String {
            for (i in c.indices) {
                val i2 = when (i % 7) {
                    0 -> 112
                    1 -> 108
                    2 -> 53
                    3 -> 51
                    4 -> 23
                    5 -> 108
                    else -> 78
                }
                c[i] = ((c[i].code) xor (key xor i2)).toChar()
            }
            return String(c).intern()
        }
    }

}
