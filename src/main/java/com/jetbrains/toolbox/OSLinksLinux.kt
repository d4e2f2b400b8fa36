/*
 * Keeps a launcher entry file for each installed application on Linux, stored under the directory
 * given at construction. Install, change and refresh events all go through updateDesktopEntry,
 * which writes the icon, builds a key/value map and hands it to writeDesktopFile; uninstall
 * deletes the file. writeDesktopFile merges the new map with any existing file, keeps values for
 * keys it does not set, and rewrites only when something differs, then starts an icon cache
 * refresh. Keys, file names and messages come from three string tables, each decoded once by
 * xoring chunks of an encoded buffer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksLinux(private val applicationsPath: String, channelSettings: ChannelSettingsManagerBase) :
  OSLinks(channelSettings) {
  /**
   * The directory is created if missing. mkdir creates only the last path segment, so its parent
   * must already exist. runCatching logs only exceptions that mkdir throws; a false return from
   * mkdir is not logged.
   */
  init {
    val dataDirectory = File(applicationsPath)
    if (dataDirectory.exists().not()) {
      runCatching { dataDirectory.mkdir() }
        .onFailure { Logger.error(it) }
    }
  }

  override val name: String
    get() = strings[0]

  /**
   * Install, change and refresh all rebuild the entry the same way. None of them reads the
   * progress argument or the previous item.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    updateDesktopEntry(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    updateDesktopEntry(item)
  }

  /**
   * Removal leaves the entry file in place; only uninstall deletes it.
   */
  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    // Items with an empty command are also skipped by updateDesktopEntry, so no entry was written
    // for them.
    if (item.feedItem.`package`.command.isEmpty()) return
    val dotDesktopPath = retrieveItemHelperPath(item)
    val dotDesktop = File(dotDesktopPath)
    if (dotDesktop.exists()) {
      if (dotDesktop.delete().not()) errorResult(strings[25] + dotDesktopPath);
      // The icon cache is refreshed only when an entry file existed, even if deleting it failed.
      updateIconCache()
    }
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    updateDesktopEntry(item)
  }

  /**
   * Builds the file name as window class + channel suffix + a fixed ending, inside
   * applicationsPath. For example, baseName "app" with a channelId "x7" that matches neither check
   * gives "appx7" plus the ending. A channelId starting with strings[3] loses its first two chars,
   * and the channel equal to strings[10] gets no suffix at all.
   */
  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    val versionSuffix = when {
      item.channelId == strings[10] -> ""
      item.channelId.startsWith(strings[3]) -> item.channelId.drop(2)
      else -> item.channelId
    }
    // Falls back to baseName when there is no platform data or its window class is null.
    // updateDesktopEntry uses different fallbacks for the same value.
    val wmClass = item.feedItem.intelliJPlatform.let { if (it == null) baseName else it.startupWMClass ?: baseName }
    val filename = wmClass + versionSuffix + strings[4]
    return File(applicationsPath, filename).absolutePath
  }

  /**
   * Scans every known entry location and warns about each other file that declares the same window
   * class. The entry's own path is skipped. The more severe log is added only when the executable
   * named by that entry exists. A missing value becomes File(""), whose exists() is false.
   */
  private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
    DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(
      DetectedApplicationsScannerLinux.allDesktopEntriesLocations)
      { path, entry ->
        if (path != desktopFilePath && entry[ConflictStrings.strings[4]] == startUpWMClass) {
          val entryExecutablePath = entry[ConflictStrings.strings[0]]
          val entryExecutable = File(entryExecutablePath ?: "")
          Logger.warn(ConflictStrings.strings[1] + startUpWMClass + ConflictStrings.strings[5] + path)
          if (entryExecutable.exists()) {
            Logger.error(ConflictStrings.strings[6] + entryExecutablePath + ConflictStrings.strings[7])
          }
        }
      }
  }

  /**
   * The order matters: the target path must be known before the conflict check, and the icon file
   * must be written before its path goes into the map.
   */
  private fun updateDesktopEntry(item: LocalFeedItem) {
    val feedItem = item.feedItem
    if (feedItem.`package`.command.isEmpty()) return
    val location = storeItemHelperPath(item)
    val anyExtension = File(item.installDir, strings[16])
    // The delete result is ignored; this only removes a leftover file from the install directory.
    if (anyExtension.exists()) anyExtension.delete()
    val icon = writeIconIfNecessary(feedItem, item.channel.channelDirectory)
    val root = File(item.installDir)
    // The command is resolved against the install root, so the entry points to an absolute
    // executable path.
    val command = getPathUnderRootDirectory(root, feedItem.`package`.command)
    var customName = getCustomName(item)
    // An empty custom name falls back to the presentable name. Outside the channel equal to
    // strings[1], a space and the quality's name are appended, so "Foo" becomes "Foo " plus that
    // name.
    if (customName.isEmpty()) {
      customName = item.feedItem.presentableFullName
      if (item.channelId != strings[1]) {
        customName += " ${feedItem.quality.name}"
      }
    }
    // With no platform data the class is strings[15]; with platform data but a null class it is
    // strings[17].
    val startupWMClass = feedItem.intelliJPlatform.let { if (it == null) strings[15] else it.startupWMClass ?: strings[17] }
    checkConflictingDesktopFiles(location, startupWMClass)

    val updatedDotDesktop = mutableMapOf(
      strings[13] to customName,
      strings[22] to icon.absolutePath,
      strings[12] to startupWMClass,
      strings[8] to feedItem.presentableDescription,
      strings[18] to "${command.absolutePath}${strings[6]}",
      strings[9] to strings[19],
      strings[23] to strings[26],
      strings[24] to strings[5],
      strings[20] to strings[21]
    )
    // Postfix pairs are added after the base pairs, so a postfix with the same key replaces the
    // base value.
    feedItem.`package`.osLinksPostfixes?.let {
      updatedDotDesktop += it.asSequence().map { entry -> entry.key to entry.value.asString() }
    }

    writeDesktopFile(location, updatedDotDesktop)
  }

  companion object {
    /**
     * Decoded once when the companion is initialized. Every use reads a fixed index, so the order
     * of the decoded strings must not change.
     */
    private val strings: Array<String> = initStrings()

    /**
     * Existing keys absent from updatedDotDesktop keep their current values, and customizable
     * fields are added only for keys the file lacks. For example, with file A=1, X=9, updated A=1,
     * B=2 and customizable X=5, Y=7: A matches, X keeps 9 and is dropped from the customizable
     * set, and B is missing, so the file is rewritten as A=1, B=2, X=9, Y=7.
     */
    fun writeDesktopFile(
      path: String,
      updatedDotDesktop: Map<String, String>,
      customizableFields: Map<String, String> = mapOf(),
    ) {
      //try to preserve the user customized values
      val desktopFile = File(path)
      // A file that does not exist yet always counts as changed.
      var hasChanges = desktopFile.exists().not()
      val currentDesktop = mutableMapOf<String, String>()
      val newEntries = updatedDotDesktop.toMutableMap()
      val newCustomizableEntries = customizableFields.toMutableMap()

      if (desktopFile.exists()) {
        val current = parseDesktopFile(desktopFile)
        current.forEach {
          val value = it.value
          if (value != null) {
            if (newEntries.containsKey(it.key)) {
              hasChanges = hasChanges || value != newEntries[it.key]
            } else {
              newCustomizableEntries.remove(it.key)
              currentDesktop[it.key] = value
            }
          } else {
            //a key without a value forces the file to be rewritten
            hasChanges = true
          }
        }
        //if we have something that is not existing yet, force an update of the desktop entry to have it
        if (hasChanges.not()) hasChanges = updatedDotDesktop.keys.any { current.containsKey(it).not() }
      }

      // Leftover customizable fields force a write even when nothing else changed.
      if (hasChanges || newCustomizableEntries.isNotEmpty()) {
        var data = CompanionStrings.strings[2]
        // The maps keep insertion order, so updated keys come first, then the kept existing ones,
        // then the customizable ones. A customizable key that is also in updatedDotDesktop
        // replaces the updated value.
        newEntries += currentDesktop + newCustomizableEntries
        newEntries.keys.forEach {
          // No separator is inserted, so each line is exactly the key followed by its value.
          data += "\n$it" + newEntries[it]
        }
        desktopFile.writeText(data)
        // The file is readable by everyone but writable and executable only by its owner.
        desktopFile.setReadable(true, false)
        desktopFile.setWritable(true, true)
        desktopFile.setExecutable(true, true)
        updateIconCache()
      }
    }

    /**
     * A missing or unparseable icon URL still yields a file: an empty generic icon is written and
     * returned. A real icon is written only when its bytes differ from the file already on disk.
     * Its extension comes from the two known media types and is empty for any other type.
     */
    fun writeIconIfNecessary(feedItem: RemoteFeedItem, directory: File): File {
      val icon = DataUrl.fromString(feedItem.iconUrl)
      if (icon == null) {
        Logger.warn(CompanionStrings.strings[3] + feedItem)
        val genericIcon = File(directory, CompanionStrings.strings[11])
        genericIcon.writeBytes(ByteArray(0))
        return genericIcon
      }

      val iconFileExtension: String = when (icon.mediaType) {
        CompanionStrings.strings[8] -> CompanionStrings.strings[4]
        CompanionStrings.strings[15] -> CompanionStrings.strings[10]
        else -> ""
      }
      val iconFile = File(directory, CompanionStrings.strings[16] + iconFileExtension)
      val currentData = if (iconFile.exists()) iconFile else null
      val newData = icon.rawData()
      val currentIconData = currentData?.readBytes()
      if (currentIconData == null || !currentIconData.contentEquals(newData)) {
        iconFile.writeBytes(newData)
      }
      return iconFile
    }

    /**
     * Starts up to two external tools without waiting for them. Each runs only if it is found;
     * otherwise a debug line is logged. The second tool gets the applications location path.
     */
    fun updateIconCache() {
      StandardPaths.findExecutable(CompanionStrings.strings[7])?.let {
        Processes.forkProcessNoWait(it, listOf(CompanionStrings.strings[18]))
      } ?: Logger.debug(CompanionStrings.strings[5])

      StandardPaths.findExecutable(CompanionStrings.strings[14])?.let {
        Processes.forkProcessNoWait(it, listOf(StandardPaths.applicationsLocationFile.absolutePath))
      } ?: Logger.debug(CompanionStrings.strings[1])
    }

    /**
     * Recomputed on each access from the app's local data location.
     */
    val iconFilename: String
      get() {
        val dataLocation = File(StandardPaths.appLocalDataLocation)
        return dataLocation.div(CompanionStrings.strings[13]).absolutePath
      }

    /**
     * Decodes two encoded buffers in turn into a 28-slot table, using seed 42 for the first and 58
     * for the second. The char after each chunk gives the next chunk's length. Starting with
     * length 7, the first chunk is substring(0, 7). startPos then moves to 7, whose char code L is
     * read, and the pre-increment skips that char, giving substring(8, 8 + L). When the first
     * buffer runs out, the loop switches to the second with length 11 and state 0, and it returns
     * when the second buffer ends.
     */
    private fun initStrings(): Array<String> {
      val result = Array(28) { "" }
      // Encoded strings are stored back to back; the char after each one gives the length of the next.
      // Every char is xored with the seed of its group and a mask picked by its index modulo 7.
      var bufIndex = 0
      var stringsEncoding = ""
      var strLength = stringsEncoding.length
      var localBufferLength = 7
      var startPos = -1
      outer@ do {
        var seed = 42
        var encodedLocalBuffer: String = stringsEncoding.substring(++startPos, startPos + localBufferLength)
        var currentState = -1
        do {
          val decodedString = decodeString(seed, toDecodeBuffer(encodedLocalBuffer))
          when (currentState) {
            0 -> {
              result[bufIndex++] = decodedString
              startPos += localBufferLength
              if (startPos >= strLength) return result
              localBufferLength = stringsEncoding[startPos].code
            }

            else -> {
              result[bufIndex++] = decodedString
              startPos += localBufferLength
              if (startPos < strLength) {
                localBufferLength = stringsEncoding[startPos].code
                // Restarting the outer loop resets the seed to 42 and the state to -1, so the rest
                // of the first buffer uses the first seed.
                continue@outer
              }
              stringsEncoding = ""
              strLength = stringsEncoding.length
              localBufferLength = 11
              startPos = -1
            }
          }
          seed = 58
          encodedLocalBuffer = stringsEncoding.substring(++startPos, startPos + localBufferLength)
          currentState = 0
        } while (true)
      } while (true)
    }

    /**
     * A one-char chunk is xored once more with 57, on top of the normal decode. Longer chunks pass
     * through unchanged.
     */
    private fun toDecodeBuffer(string: String): CharArray {
      val toDecodeBuffer = string.toCharArray()
      if (toDecodeBuffer.size < 2) {
        // a single char gets an extra xor
        var firstChar = toDecodeBuffer[0].code
        firstChar = firstChar xor 57
        toDecodeBuffer[0] = firstChar.toChar()
      }
      return toDecodeBuffer
    }

    /**
     * Each char is xored with seed xor mask, and the mask cycles over seven values by index. For
     * example, at index 0 with seed 42, the key is 42 xor 46 = 4, so code 65 becomes 69. Positions
     * 4 and 6 share mask 57. Interning returns the canonical instance of each decoded string.
     */
    private fun decodeString(seed: Int, string: CharArray): String {
      var i = 0
      for (localChar in string) {
        val mask: Int = when (i % 7) {
          0 -> 46
          1 -> 71
          2 -> 90
          3 -> 80
          4 -> 57
          5 -> 126
          else -> 57
        }
        string[i] = ((localChar.code xor (seed xor mask)).toChar())
        i += 1
      }
      return String(string).intern()
    }
  }
}

/**
 * Uses the same decoding scheme as the companion table, with 20 slots, seeds 126 then 2, start
 * lengths 18 then 2, and 78 as the extra xor for single chars.
 */
private object CompanionStrings {
  @JvmField
  val strings: Array<String> = initStringsInternal()

  private fun initStringsInternal(): Array<String> {
    val result = Array(20) { "" }
    // Encoded strings are stored back to back; the char after each one gives the length of the next.
    // Every char is xored with the seed of its group and a mask picked by its index modulo 7.
    var bufIndex = 0
    var stringsEncoding = ""
    var strLength = stringsEncoding.length
    var localBufferLength = 18
    var startPos = -1
    outer@ do {
      var seed = 126
      var encodedLocalBuffer: String = stringsEncoding.substring(++startPos, startPos + localBufferLength)
      var currentState = -1
      do {
        val decodedString = decodeString(seed, toDecodeBuffer(encodedLocalBuffer))
        when (currentState) {
          0 -> {
            result[bufIndex++] = decodedString
            startPos += localBufferLength
            if (startPos >= strLength) return result
            localBufferLength = stringsEncoding[startPos].code
          }

          else -> {
            result[bufIndex++] = decodedString
            startPos += localBufferLength
            if (startPos < strLength) {
              localBufferLength = stringsEncoding[startPos].code
              continue@outer
            }
            stringsEncoding = ""
            strLength = stringsEncoding.length
            localBufferLength = 2
            startPos = -1
          }
        }
        seed = 2
        encodedLocalBuffer = stringsEncoding.substring(++startPos, startPos + localBufferLength)
        currentState = 0
      } while (true)
    } while (true)
  }

  private fun toDecodeBuffer(string: String): CharArray {
    val toDecodeBuffer = string.toCharArray()
    if (toDecodeBuffer.size < 2) {
      // a single char gets an extra xor
      var firstChar = toDecodeBuffer[0].code
      firstChar = firstChar xor 78
      toDecodeBuffer[0] = firstChar.toChar()
    }
    return toDecodeBuffer
  }

  /**
   * Positions 4 and 6 share mask 78. At index 0 with seed 126, the key is 126 xor 96 = 30.
   */
  private fun decodeString(seed: Int, string: CharArray): String {
    var i = 0
    for (localChar in string) {
      val mask: Int = when (i % 7) {
        0 -> 96
        1 -> 51
        2 -> 64
        3 -> 55
        4 -> 78
        5 -> 75
        else -> 78
      }
      string[i] = ((localChar.code xor (seed xor mask)).toChar())
      i += 1
    }
    return String(string).intern()
  }
}

/**
 * Uses the same scheme again, with 8 slots, seeds 42 then 46, start lengths 4 then 10, and 45 as
 * the extra xor for single chars.
 */
private object ConflictStrings {
  @JvmField
  val strings: Array<String> = initStringsInternal()

  private fun initStringsInternal(): Array<String> {
    val result = Array(8) { "" }
    // Encoded strings are stored back to back; the char after each one gives the length of the next.
    // Every char is xored with the seed of its group and a mask picked by its index modulo 7.
    var bufIndex = 0
    var stringsEncoding = ""
    var strLength = stringsEncoding.length
    var localBufferLength = 4
    var startPos = -1
    outer@ do {
      var seed = 42
      var encodedLocalBuffer: String = stringsEncoding.substring(++startPos, startPos + localBufferLength)
      var currentState = -1
      do {
        val decodedString = decodeString(seed, toDecodeBuffer(encodedLocalBuffer))
        when (currentState) {
          0 -> {
            result[bufIndex++] = decodedString
            startPos += localBufferLength
            if (startPos >= strLength) return result
            localBufferLength = stringsEncoding[startPos].code
          }

          else -> {
            result[bufIndex++] = decodedString
            startPos += localBufferLength
            if (startPos < strLength) {
              localBufferLength = stringsEncoding[startPos].code
              continue@outer
            }
            stringsEncoding = ""
            strLength = stringsEncoding.length
            localBufferLength = 10
            startPos = -1
          }
        }
        seed = 46
        encodedLocalBuffer = stringsEncoding.substring(++startPos, startPos + localBufferLength)
        currentState = 0
      } while (true)
    } while (true)
  }

  private fun toDecodeBuffer(string: String): CharArray {
    val toDecodeBuffer = string.toCharArray()
    if (toDecodeBuffer.size < 2) {
      // a single char gets an extra xor
      var firstChar = toDecodeBuffer[0].code
      firstChar = firstChar xor 45
      toDecodeBuffer[0] = firstChar.toChar()
    }
    return toDecodeBuffer
  }

  /**
   * Unlike the other tables, position 6 has its own mask, 45. At index 0 with seed 42, the key is
   * 42 xor 15 = 37.
   */
  private fun decodeString(seed: Int, string: CharArray): String {
    var i = 0
    for (localChar in string) {
      val mask: Int = when (i % 7) {
        0 -> 15
        1 -> 67
        2 -> 41
        3 -> 82
        4 -> 113
        5 -> 6
        else -> 45
      }
      string[i] = ((localChar.code xor (seed xor mask)).toChar())
      i += 1
    }
    return String(string).intern()
  }
}
