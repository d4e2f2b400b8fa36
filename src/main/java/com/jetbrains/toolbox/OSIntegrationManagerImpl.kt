/*
 * Provides the shared, platform-neutral part of desktop integration: create picks the Windows,
 * Linux or Mac subclass, which supplies install, uninstall, autorun and file opening, while this
 * class builds on them to open URLs, logs and paths, run startup tasks, relaunch the product and
 * use the clipboard. Most messages, executable names and file names come from two string tables
 * built once in the companion object. performStartupTasks is the entry point that decides whether
 * the process only performs an uninstall, install or integration step. getOldPaths and
 * getOldConfigPaths share processPattern to find earlier configuration directories on disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

abstract class OSIntegrationManagerImpl(
  protected val commandLine: CommandLine,
  private val logFile: File
) : OSIntegrationManager {

  companion object {
    // String constants are stored scrambled and unscrambled once when the class is loaded.
    private val strings: Array<String> = unscrambleTable(
      57, "", 20, 51, "", 7, 25, 0x2f, intArrayOf(49, 89, 44, 113, 5, 45, 47)
    )

    private val companionStrings: Array<String> = unscrambleTable(
      6, "", 34, 33, "", 4, 107, 0x4b, intArrayOf(49, 57, 62, 106, 26, 33, 75)
    )

    /**
     * Checks the platform in the order Windows, Linux, Mac; on any other system error throws
     * IllegalStateException.
     */
    fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl =
      when {
        OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
        OS.isLinux -> OSIntegrationManagerLinux(commandLine, logFile)
        OS.isMac -> OSIntegrationManagerMac(commandLine, logFile)
        else -> error(companionStrings[3])
      }

    /**
     * Returns false only when the executable cannot be found; once found, the process is started
     * without waiting, so true means it was launched, not that it succeeded, and a launch failure
     * propagates as an exception.
     */
    fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
      val command = StandardPaths.findExecutable(executable)
      if (command == null) {
        Logger.error(companionStrings[0] + executable)
        return false
      } else {
        Processes.forkProcessNoWait(command, args.toList(), StandardPaths.applicationDir)
        return true
      }
    }

    // Each data string holds chunks, every chunk after the first preceded by a char giving its length.
    private fun unscrambleTable(
      size: Int,
      firstData: String,
      firstChunkLength: Int,
      firstKey: Int,
      secondData: String,
      secondChunkLength: Int,
      secondKey: Int,
      singleCharMask: Int,
      masks: IntArray
    ): Array<String> {
      // Fills the table in order: every chunk of the first data string, then every chunk of the
      // second, each decoded with its own part's key. The table size must equal the total chunk
      // count, or unfilled slots stay null behind the cast.
      val table = arrayOfNulls<String>(size)
      var count = 0
      var data = firstData
      var chunkLength = firstChunkLength
      var key = firstKey
      var index = -1
      var onSecondPart = false
      while (true) {
        index++
        table[count++] = unscramble(data.substring(index, index + chunkLength), key, singleCharMask, masks)
        index += chunkLength
        if (index < data.length) {
          // The character right after a chunk gives the next chunk's length; the loop's index++
          // then skips that length character before the next substring.
          chunkLength = data[index].code
          continue
        }
        if (onSecondPart) break
        data = secondData
        chunkLength = secondChunkLength
        key = secondKey
        index = -1
        onSecondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun unscramble(chunk: String, key: Int, singleCharMask: Int, masks: IntArray): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
      for (i in chars.indices) {
        // Each character is XORed with the key combined with a mask picked by position modulo 7,
        // so positions 0 and 7 use the same mask.
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }

  open fun ensureOSIntegration(runOnStartup: Boolean) {
    // Autorun is left untouched in snapshot builds and when running with the debug flag.
    if (!Build.isSNAPSHOT && !commandLine.isDebug) ensureAutorun(runOnStartup)
  }

  abstract fun ensureAutorun(enabled: Boolean)

  abstract fun install(installTarget: String)

  abstract fun uninstall()

  abstract fun openFile(filename: String)

  override fun editFile(filename: String) {
    openUrl(filename)
  }

  override fun openEventLog(eventLogPath: String) {
    openPath(eventLogPath)
  }

  override fun openUrl(url: String) {
    // Tries three launchers in order and stops at the first one found; the error is logged only if
    // none of them exists.
    for (executable in listOf(strings[3], strings[4], strings[42])) {
      if (tryRunSystemExecutable(executable, url)) return
    }
    Logger.error(strings[37] + url)
  }

  abstract fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinks

  open fun openLogFile() {
    val message = strings[33]
    try {
      openFile(logFile.absolutePath)
    } catch (e: Throwable) {
      Logger.error(e, message + e.message)
    }
  }

  /**
   * Splits a path pattern ending with '*' into its directory and a regex for the names inside it.
   *
   * @param pattern The path pattern to process, must end with '*'
   * @return The directory (with environment variables expanded) and the regex to match names against,
   *         or null if the pattern is invalid or an error occurs
   */
  private fun processPattern(pattern: String): Pair<File, Regex>? {
    // The '*' must be the last character and the only wildcard position used; a pattern like "a*b"
    // is rejected here.
    if (pattern.lastIndexOf('*') != pattern.length - 1) {
      Logger.debug(strings[12] + pattern)
      return null
    }
    val trimmed = pattern.substring(0, pattern.length - 1)
    val filePath = File(trimmed).toPath()
    val filename = filePath.fileName?.toString() ?: run {
      Logger.debug(strings[51] + pattern + strings[46])
      return null
    }

    // A pattern with no directory part, such as "Idea*", has no parent and yields null.
    val localParent = filePath.parent?.toString() ?: run {
      Logger.debug(strings[24] + pattern + strings[9])
      return null
    }

    return try {
      val expandedParent = localParent.expandEnvironmentVariables()
      // The name prefix is quoted so characters like '.' match literally; getOldPaths reads
      // capture group 1 of this regex as the part after the prefix.
      val regex = Regex(Pattern.quote(filename) + strings[16])
      File(expandedParent) to regex
    } catch (e: Exception) {
      Logger.debug(strings[24] + pattern, e)
      null
    }
  }

  override fun getOldConfigPaths(
    patterns: List<String>,
    config: IntelliJConfiguration
  ): List<String> {
    val recentProjectsPaths = mutableListOf<String>()
    val configPath = config.directory
    val selfConfigDir = StandardPaths.home.path + File.separator + configPath
    val recentProjectsFilename = config.recentProjectsFilename
    // The product's own config directory under the home directory is searched along with the given
    // patterns.
    val allConfigPaths = patterns + selfConfigDir
    val allSearchPaths = getOldPaths(allConfigPaths)
    for ((_, path) in allSearchPaths) {
      // Two candidate locations are built for each matched directory; the captured part of the
      // name is not used here.
      val testPaths = listOf(
        path / strings[48] / strings[23] / recentProjectsFilename,
        path / strings[55] / recentProjectsFilename
      )
      for (testPath in testPaths) {
        recentProjectsPaths += testPath.absolutePath
      }
    }

    // Only candidates that exist on disk are returned, in pattern order.
    return recentProjectsPaths.filter { File(it).exists() }
  }

  /**
   * Lists the subdirectories matching each pattern, paired with the part of the name captured by the pattern.
   */
  override fun getOldPaths(patterns: List<String>): List<Pair<String, File>> {
    return patterns.flatMap { pattern ->
      val (dir, regex) = processPattern(pattern) ?: return@flatMap listOf()

      // A directory that is missing, unreadable or unlistable contributes nothing instead of
      // failing the whole search.
      dir.takeIf { it.exists() && it.isDirectory && it.canRead() }
        ?.listFiles()
        ?.filter { it.isDirectory }
        ?.mapNotNull {
          // Subdirectories whose name does not match entirely, or whose group 1 did not capture,
          // are dropped.
          regex.matchEntire(it.name)?.groups?.get(1)?.value?.let { version ->
            version to it
          }
        }
        ?: listOf()
    }
  }

  /**
   * Opens the given log file in the log directory.
   * @return true if the file exists and was opened
   */
  open fun locateToolLogFile(
    logsDirectoryPath: File,
    logFileName: String
  ): Boolean {
    val toOpen = logsDirectoryPath / logFileName
    return if (toOpen.exists()) {
      try {
        openFile(toOpen.absolutePath)
        return true
      } catch (throwable: Throwable) {
        // Falls back to a message naming the file when the throwable carries none.
        val message =
          throwable.message ?: (strings[45] + toOpen.absolutePath)
        Logger.error(throwable, message)
        return false
      }
    } else false
  }

  open fun openPath(path: String) {
    val message = strings[29]
    try {
      openFile(path.expandEnvironmentVariables())
    } catch (e: Throwable) {
      Logger.error(e, message + e.message)
    }
  }


  class ExitAfterStartupTaskPerformedException(message: String): Throwable(message)

  fun performStartupTasks(
    settingsManager: SettingsManager
  ): Boolean {
    /**
     * Uninstall mode is checked before install mode, so with both flags only uninstall runs.
     */
    if (commandLine.isUninstallMode) {
      Logger.info(strings[21])
      uninstall()
      openUrl(strings[28])
      return true
    }

    if (commandLine.isInstallMode) {
      // On Windows a fixed five-second pause is used when a PID to wait for is given; the PID
      // itself is not polled.
      if (commandLine.waitForPid > 0 && OS.isWindows) {
        Logger.info(strings[39])
        Thread.sleep(5000)
      }

      val installTarget = commandLine.installTarget
      Logger.info(strings[50] + installTarget + strings[18])
      try {
        install(installTarget)
      } catch (e: Throwable) {
        Logger.error(strings[56] + e.message)
        // disable auto-update
        settingsManager.settings.update {
          it.copy(update = it.update.copy(autoUpdate = false))
        }
      }
      return true
    }

    try {
      // An override of ensureOSIntegration can end startup by throwing
      // ExitAfterStartupTaskPerformedException, which is turned into a true result here.
      settingsManager.settings.value.autostart.let { ensureOSIntegration(it) }
    } catch (exception: ExitAfterStartupTaskPerformedException) {
      Logger.info(exception.message)
      return true
    }

    if (commandLine.isIntegrateIntoSystem) {
      return true
    }
    return false
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
    ensureAutorun(settingsManager.settings.value.autostart)
  }

  /**
   * Before launching, two log files and two local-data directories are removed; a failure removing
   * the logs is logged as a warning, while a failure removing the directories is ignored.
   */
  fun runProduct(bin: File, isUpdated: Boolean): Boolean {
    try {
      (logsDirectory / strings[34]).delete()
      (logsDirectory / strings[13]).delete()
    } catch (e: Throwable) {
      Logger.warn(e, strings[14])
    }
    try {
      with (StandardPaths.appLocalDataLocationFile) {
        (this / strings[52]).deleteRecursively()
        (this / strings[11]).deleteRecursively()
      }
    } catch (e: Throwable) {
      // ignored
    }
    val path = bin / OS.applicationExecutable.name
    Logger.info(strings[32] + path)
    // The launch options always carry the current PID and one of two flags chosen by isUpdated;
    // minimize and debug flags are appended after them.
    val options = mutableListOf(strings[53], OS.PID.toString(),
      if (isUpdated) strings[17] else strings[35])
    if(commandLine.isMinimize) options.add(strings[5])
    if(commandLine.isDebug) options.add(strings[40])

    val message = strings[31]
    try {
      // Started as the regular user and without waiting, with the bin directory as working
      // directory.
      Processes.forkProcessNoWait(path, options, bin, runAsMode = Processes.RunAsMode.RunAsUser)
    } catch (e: Throwable) {
      errorResult(message + strings[49] + e.message, e)
    }
    Logger.info(strings[25] + path)
    return true
  }

  // Created on first use.
  private val clipboard: Clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

  /**
   * The string flavour is requested and the result cast to String, so clipboard content without
   * text raises an exception.
   */
  open fun getFromClipboard(): String =
    clipboard.getData(DataFlavor.stringFlavor) as String

  open fun setToClipboard(text: String) {
    // The selection is passed as its own owner, which is the usual pairing for StringSelection.
    StringSelection(text).also { clipboard.setContents(it, it) }
  }

}
