/*
 * Maintains one launcher bundle per installed application in targetDir on macOS, responding to the
 * install, change, refresh and uninstall events that the OSLinks base class dispatches. To build a
 * bundle, createLinkApp copies a template from the application directory into a temp folder with
 * external processes. It then patches the plist with the item's name, version, icon and target,
 * and runs a final command that places the result at the helper path stored for that item. Refresh
 * compares that stored path with one recomputed from the current link name and rebuilds when they
 * differ or the bundle is missing. Command paths and messages come from tables that the companion
 * object decodes when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import org.tinylog.kotlin.Logger
import java.io.File

class OSLinksMacApp(
  private val targetDir: File,
  channelSettings: ChannelSettingsManagerBase,
  private val settingsManager: SettingsManager
) : OSLinks(channelSettings) {

  init {
    Logger.debug(strings[12] + targetDir)
    // On construction, entries in targetDir whose names end with strings[21] are listed, and those
    // that are plain files are removed; any exception is logged, not thrown.
    try {
      targetDir.listFiles { dir: File, name: String -> name.endsWith(strings[21]) && (dir.isFile || dir.isDirectory) }
        ?.forEach { if (it.isFile) removeFileOrDir(it) }
    } catch (e: Throwable) {
      Logger.error(e)
    }
  }

  override val name: String get() = strings[7]

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(
      item,
      settingsManager.settings.value.tools.restartDockWhenUpdated
    )
  }

  override suspend fun onApplicationChanged(
    item: LocalFeedItem,
    previous: LocalFeedItem,
    progress: ActionProgress
  ) {
    createLinkApp(
      item,
      settingsManager.settings.value.tools.restartDockWhenUpdated
    )
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    removeLinkApp(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    // The stored path reflects the name used at the last build, while the calculated one reflects
    // the current custom name. Renaming from "A" to "B" makes them differ, so the old bundle is
    // removed and a new one built.
    val currentPath = retrieveItemHelperPath(item)
    val calculatedPath = getItemHelperPathImpl(item, getItemLinkName(item))
    if (currentPath != calculatedPath) {
      Logger.info(strings[8] + currentPath + strings[54] + calculatedPath)
      removeFileOrDir(File(currentPath))
    }
    //recreate if the link app is missing or its path has changed
    if (!File(currentPath).exists() || currentPath != calculatedPath) {
      createLinkApp(
        item,
        settingsManager.settings.value.tools.restartDockWhenUpdated
      )
    }
  }

  override protected fun getItemLinkName(item: LocalFeedItem): String {
    // Precedence is the sanitized custom name, then the bare full name for channel strings[3],
    // then the full name followed by a space and the quality name.
    val customName = (replaceRestrictedCharsAndTruncate(getCustomName(item)))
    val fullName = item.feedItem.presentableFullName
    return if (customName.isNotEmpty()) customName
    else if (item.channelId == strings[3]) fullName
    else fullName + " " + item.feedItem.quality.name
  }

  override protected fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    // The helper path is the absolute path of baseName plus the suffix strings[21] inside
    // targetDir, the same suffix the constructor's cleanup matches.
    return (targetDir / (baseName + strings[21])).absolutePath
  }

  private fun createLinkApp(item: LocalFeedItem, restartDock: Boolean) {
    // Handlers are read before the OS check; later they serve only as a null test that forces the
    // icon copy attempt.
    val handlers = ApplicationManagerImpl.applicationHandlers()
    if (!OS.isMac) {
      Logger.debug(strings[42])
      return
    }

    // Only Dmg and Zip packages get a launcher; other package types return quietly.
    if (item.feedItem.`package`.type != ApplicationPackageType.Dmg &&
      item.feedItem.`package`.type != ApplicationPackageType.Zip
    ) {
      Logger.debug(strings[43])
      return
    }

    val installDir = item.installDir
    // Exactly one directory in installDir ending with strings[55] is expected; zero or several
    // matches are reported through errorResult.
    val resFile =
      File(installDir).listFiles { dir: File, name: String -> name.endsWith(strings[55]) && dir.isDirectory }
        ?: arrayOf()

    if (resFile.size != 1) {
      Logger.debug(strings[38] + resFile.joinToString(strings[39]) + strings[9] + installDir)
      errorResult(strings[41] + installDir)
    }
    val sourceFile = resFile[0]

    if (!targetDir.exists() && !targetDir.mkdirs()) {
      errorResult(strings[19] + targetDir)
    }
    // The path is stored before building, so a later refresh or uninstall finds it through
    // retrieveItemHelperPath.
    val helperApp = storeItemHelperPath(item)

    Logger.debug(strings[22] + sourceFile)
    Logger.debug(strings[44] + helperApp)
    val tmpDir = kotlin.io.createTempDir()
    val tmpHelperFile = (File(tmpDir.path) / strings[13])

    val appName =
      (replaceRestrictedCharsAndTruncate(getCustomName(item)))
        .run { if (isEmpty()) item.feedItem.presentableFullNameAndVersion else this }
    val toolbox = (StandardPaths.getApplicationDir() / strings[50] / strings[53])
    if (!toolbox.isDirectory) errorResult(strings[31] + toolbox.absolutePath)
    val errorMsg = strings[30] + appName + strings[61]
    try {
      // The template under the application directory is copied into the temp location by the
      // executable at strings[36]; its failures go to errorResult together with the exception
      // message.
      Processes.executeProcessAndWait(
        File(strings[36]),
        listOf(strings[52], toolbox.absolutePath, tmpHelperFile.absolutePath)
      )
    } catch (e: Throwable) {
      errorResult(errorMsg + strings[14] + e.message, e)
    }
    // Unlike the neighbouring calls, this process runs outside a try block, so its exceptions
    // propagate to the caller.
    Processes.executeProcessAndWait(File(strings[58]), listOf(strings[26], tmpHelperFile.toString() + strings[37]))

    (tmpHelperFile / strings[4]).mkdirs()

    val pListInfo = PlistHelper.readPlist(sourceFile)
    val resourceFile = (tmpHelperFile / strings[45])
    if (resourceFile.exists()) {
      resourceFile.delete()
    }
    val sourceResFile = File(pListInfo.iconFilePath)
    if (!sourceResFile.isFile) {
      //doesnt fail, just report it
      Logger.error(strings[15] + pListInfo.iconFilePath)
    }
    // A missing icon is only logged; when the copy itself fails, the bundle still gets patched
    // without an icon.
    if (sourceResFile.isFile || handlers == null) {
      try {
        sourceResFile.copyTo(resourceFile, true)
      } catch (e: Throwable) {
        Logger.error(strings[51] + pListInfo.iconFilePath + strings[20] + resourceFile)
      }
    }
    // The second field is strings[47] plus the name-and-version with all matches of regex
    // strings[56] removed.
    val update = PlistHelper.PListUpdate(appName,
      strings[47] + item.feedItem.presentableFullNameAndVersion.replace(Regex(strings[56]), ""),
      item.feedItem.version, File(pListInfo.targetLocation).canonicalPath, strings[33])
    Logger.info(strings[24] + update.targetLocation + strings[49] + update.iconFilePath)
    PlistHelper.patchPlist(tmpHelperFile, update)

    // An existing bundle at the helper path is removed first; if removal fails, the error is
    // logged and placement is still attempted.
    if (File(helperApp).exists() && !removeFileOrDir(File(helperApp))) {
      Logger.error(strings[35] + helperApp)
    }

    val errmsg = strings[5] + helperApp + strings[32] + sourceFile

    try {
      // The executable strings[16] receives the temp bundle's canonical path and the destination
      // helper path.
      Processes.executeProcessAndWait(File(strings[16]), listOf(tmpHelperFile.canonicalPath, helperApp))
    } catch (e: Throwable) {
      errorResult(errmsg + strings[14] + e.message, e)
    }

    // The executable is restarted only when the native call reports that a docked path was updated
    // and the restartDockWhenUpdated setting is on. It is looked up by name, with a fixed fallback
    // path.
    if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath, item.applicationDir.absolutePath) &&
        restartDock) {
      val channelDirectory = item.channel.channelDirectory
      Logger.info(strings[17] + channelDirectory)
      val executable =
        StandardPaths.findExecutable(strings[48])
          ?: File(strings[40])
      try {
        Processes.executeProcessAndWait(executable, listOf(strings[11]))
      } catch (e: Throwable) {
        Logger.error(strings[23] + e.message)
      }
    }
  }


  private fun removeLinkApp(item: LocalFeedItem) {
    val app = File(retrieveItemHelperPath(item))
    // Uninstall deletes only the stored helper path; a missing file is not an error.
    Logger.debug(strings[29] + app)
    if (app.exists()) {
      val success = removeFileOrDir(app)
      if (!success) errorResult(strings[1] + app + strings[60])
    }
  }

  companion object {

    // Encrypted string table of this class: each entry is prefixed by its length
    private val strings: Array<String> = run {
      // The table holds 64 slots, filled in order from two sources, each with its own first chunk
      // length and key.
      val table = arrayOfNulls<String>(64)
      var count = 0
      for ((data, firstLength, key) in listOf(Triple("", 13, 75), Triple("", 41, 46))) {
        var chunkLength = firstLength
        var pos = -1
        while (true) {
          // The increment skips the length character, giving the layout chunk, length, chunk; each
          // later chunk's length is the code of the character just before it.
          pos++
          table[count++] = decodeString(key, decodeChars(data.substring(pos, pos + chunkLength)))
          pos += chunkLength
          if (pos >= data.length) break
          chunkLength = data[pos].code
        }
      }
      @Suppress("UNCHECKED_CAST")
      (table as Array<String>)
    }

    // Encrypted strings used by removeFileOrDir
    private val commands: Array<String> = run {
      // This table has three slots filled by the same chunk layout but with separate decoding
      // constants.
      val table = arrayOfNulls<String>(3)
      var count = 0
      val data = ""
      var chunkLength = 3
      var pos = -1
      while (true) {
        pos++
        table[count++] = decodeCommand(90, decodeCommandChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= data.length) break
        chunkLength = data[pos].code
      }
      @Suppress("UNCHECKED_CAST")
      (table as Array<String>)
    }

    fun removeFileOrDir(arg: File): Boolean {
      // Deletion runs the command at commands[1] with argument commands[0] and the absolute path;
      // any thrown exception becomes false.
      return kotlin.runCatching {
        Processes.executeProcessAndWait(File(commands[1]),
          listOf(commands[0], arg.absolutePath))
        true
      }.getOrElse { false }
    }

    private fun decodeChars(text: String): CharArray {
      val chars = text.toCharArray()
      // Single-character chunks get an extra XOR with 0x53 before the main pass; longer chunks
      // pass through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x53).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every 7 positions and is combined with the key. At index 8 with key 75,
        // 8 % 7 = 1 gives mask 112, so the character is XORed with 75 xor 112 = 59.
        val mask = when (index % 7) {
          0 -> 70
          1 -> 112
          2 -> 27
          3 -> 92
          4 -> 109
          5 -> 12
          else -> 83
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }

    private fun decodeCommandChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // This is the same single-character adjustment, using 0x4d instead of 0x53.
        chars[0] = (chars[0].code xor 0x4d).toChar()
      }
      return chars
    }

    private fun decodeCommand(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // This pass matches decodeString but uses its own seven-entry mask cycle, applied with key
        // 90.
        val mask = when (index % 7) {
          0 -> 40
          1 -> 103
          2 -> 19
          3 -> 1
          4 -> 127
          5 -> 21
          else -> 77
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
