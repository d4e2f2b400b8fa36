/*
 * Keeps the per-channel vmoptions file and plugins folder of IntelliJ-platform applications in
 * step with install, change, refresh and removal callbacks. handleVmOptions picks the first source
 * that exists for the channel's vmoptions file: the file itself, the previous item's file, a
 * sibling's file in the same channel, the user vmoptions file, or the platform defaults.
 * ensureCorrectSettings then normalizes that file: heap size, required properties, stale temp-dir
 * entries, a per-path token and a path property. applyPluginsDirectory points a property at a
 * per-channel plugins folder seeded from earlier installs. Install steps get a temporary vmoptions
 * copy whose data directories are redirected into the step's temp folder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider.Companion.toNativeSeparatorsInVmOptions
import com.jetbrains.toolbox.VmOptionsEditor.Companion.readVmOptions
import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.WithAdditionalEnvironmentVariables
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.util.sha256base64
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

// Packed string table in two parts; every chunk after the first of a part is prefixed by its length as a character.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
  // Seventeen slots, filled in order by the two unpack calls below; the cast on the last line
  // assumes every slot was written.
  val table = arrayOfNulls<String>(17)
  var count = 0

  // Splits packed into chunks. The first chunk has firstLength characters; after each chunk, one
  // character gives the next chunk's length as its code. Example with firstLength 2 and a
  // six-character input: chars 0..1 form chunk one, char 2 holds 3, chars 3..5 form chunk two,
  // then position 6 ends the loop.
  fun unpack(packed: String, seed: Int, firstLength: Int) {
    var chunkLength = firstLength
    var position = -1
    while (true) {
      // Position starts at -1, so the first increment lands on 0; each later increment skips the
      // length character that precedes the next chunk.
      position++
      table[count++] = decrypt(seed, packed.substring(position, position + chunkLength).xor())
      position += chunkLength
      if (position >= packed.length) break
      chunkLength = packed[position].code
    }
  }

  // Call order sets the indices: the second call continues from the count that the first one left.
  unpack("", 65, 2)
  unpack("", 58, 6)
  table as Array<String>
}

private val ide_no_platform_update_property = strings[11]

/**
 * On Windows a table fragment is inserted between the two parts; on other systems the middle is
 * empty. The resulting name is the environment-variable key that withVmoptionsPath reads and sets.
 */
val env_idea_vmoptions_file = strings[12] + (if (OS.isWindows()) strings[0] else "") + strings[10]

/**
 * Read-modify-write: the file is saved only if the editor block returns normally; an exception
 * from the block propagates and leaves the file unchanged.
 */
fun editVmOptions(path: File, editor: VmOptionsEditor.() -> Unit) {
  val vmOptions = VmOptionsEditor.readVmOptions(path)
  editor(vmOptions)
  vmOptions.save(path)
}

/**
 * Returns the canonical shared parent only when the two paths are exactly that parent plus two
 * fixed suffixes. Null or blank input, or any other shape, yields "".
 */
fun getCommonDataFolder(
  configPath: String?,
  systemPath: String?
): String {
  // Trims whitespace and strips a table string, so both paths are compared in the same form.
  fun String.normalizeVmOptionsPath(): String {
    return trim().replace(strings[5], "")
        .replace("", "")
  }

  configPath?.takeIf { it.isNotBlank() }?.let { configPath ->
    systemPath?.takeIf { it.isNotBlank() }?.let { systemPath ->
      val dataDir = configPath.normalizeVmOptionsPath()
      val sysDir = systemPath.normalizeVmOptionsPath()

      val commonPath = dataDir.commonPrefixWith(sysDir)
      // The shared prefix has to stop exactly where the two suffixes begin. If the suffixes share
      // leading characters, commonPrefixWith runs into them and this check fails.
      if (dataDir == commonPath + strings[7] && sysDir == commonPath + strings[14]) {
        // Only trailing '/' characters are trimmed before canonicalPath resolves the path against
        // the file system.
        return File(commonPath.trimEnd('/')).canonicalPath
      }
    }
  }

  return ""
}

/**
 * Built from the application directory's parent and the directory's name plus a table suffix, so
 * each application directory gets its own vmoptions file next to it.
 */
fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File {
  val appDir = item.applicationDir
  return appDir.parentFile / (appDir.name + strings[13])
}
/**
 * The three forms below all delegate to the function above.
 */
fun LiteLocalFeedItem.getVmOptionsPath(): File = getChannelVmOptionsPath(this)
/**
 * JvmName is needed because this getter and the functions around it would otherwise all compile to
 * static methods with the same JVM name and parameter type.
 */
val LiteLocalFeedItem.channelVmOptionsPath: File @JvmName("channelVmOptionsPath") get() = getChannelVmOptionsPath(this)
@JvmName("channelVmOptionsPathOf") fun LiteLocalFeedItem.getChannelVmOptionsPath(): File = getChannelVmOptionsPath(this)
/**
 * Same layout as the vmoptions file, with a different suffix: the plugins folder sits beside the
 * application directory.
 */
fun LiteLocalFeedItem.getPluginsPath(): File {
  val appDir = applicationDir
  return appDir.parentFile / (appDir.name + strings[8])
}

/**
 * Null when the channel vmoptions set no config property and the platform's default folder is
 * missing.
 */
fun LiteLocalFeedItem.getConfigPath(): File? = IntelliJSettings.resolveIntellijConfigDirectory(this)

/**
 * Each char is XORed with seed xor a key that cycles with period 7 over the index. Interning lets
 * equal results share one instance.
 */
private fun decrypt(i: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val key = when (index % 7) {
      0 -> 12
      1 -> 83
      2 -> 78
      3 -> 80
      4 -> 112
      5 -> 120
      else -> 122
    }
    chars[index] = (chars[index].code xor (i xor key)).toChar()
  }
  return String(chars).intern()
}

/**
 * Only inputs shorter than two chars get an extra XOR with a fixed value; longer strings are
 * copied as they are.
 */
private fun String.xor(): CharArray {
  val chars = this.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x7a).toChar()
  }
  return chars
}

private val stringTable = strings<IntelliJSettings>()

// The string tables of IntelliJSettings and its companion have no encoded blob in the source: building one fails on first use.
private inline fun <reified T> strings(): Array<String> = error("no string table for " + T::class.java.name)

/**
 * localFeedItemsProvider supplies the sibling installs searched by handleVmOptions;
 * intelliJPluginsProxy supplies the plugin-repository options written into vmoptions.
 */
class IntelliJSettings(
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val intelliJPluginsProxy: IntelliJPluginsProxy,
) : ApplicationHandler() {
    override val name: String
        get() = stringTable[9]

    // Strips channel-level artifacts (vmoptions file, plugins folder, proxy options) from the base
    // image before it is patched.
    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        // force delete vmoptions file from base image if it exists
        removeVmOptionsFile(baseImageFeedItem)
        removePluginsDirectory(baseImageFeedItem)
        removeIntelliJFeedProxy(baseImageFeedItem)
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        // Runs first because applyPluginsDirectory reads the channel vmoptions file and saves it
        // back, so that file must exist already.
        handleVmOptions(item, null)
        applyPluginsDirectory(item, null, intelliJPluginsProxy)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        // Passing previous lets the new item inherit the old vmoptions and plugins folder.
        handleVmOptions(item, previous)
        ensureIntelliJFeedProxy(item, intelliJPluginsProxy)
        applyPluginsDirectory(item, previous, intelliJPluginsProxy)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // Proxy cleanup runs before the vmoptions file is deleted, because removeIntelliJFeedProxy
        // returns early once the file is gone.
        removePluginsDirectory(item)
        removeIntelliJFeedProxy(item)
        removeVmOptionsFile(item)
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        // nothing to do on uninstall
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        // ensureCorrectSettings dereferences the platform with !!, so non-IntelliJ items are
        // skipped; force=true saves even when nothing changed.
        if (item.feedItem.intelliJPlatform != null){
            ensureCorrectSettings(item, intelliJPluginsProxy, true)
        }
    }

    // Returns the step, possibly with added environment variables, together with the vmoptions
    // file it should use. A file already named by the variable is reused untouched. Otherwise the
    // channel file is copied to tempDir under the build name, and the variables are set to that
    // copy.
    private fun <T : WithAdditionalEnvironmentVariables<T>> T.withVmoptionsPath(
        tempDir: File,
        item: LocalFeedItem
    ): Pair<T, File> {
        var result = this
        val existingVmoptions = result.additionalEnvironmentVariables[env_idea_vmoptions_file]
        if (existingVmoptions != null) {
            return result to File(existingVmoptions)
        }
        val installationVmoptions = tempDir / "${item.build}${stringTable[58]}"
        val channelVmOptions = item.channelVmOptionsPath
        if (channelVmOptions.exists()) {
            // copyTo does not overwrite by default, so an existing file at the target makes this
            // throw. If the channel file is missing, nothing is copied.
            channelVmOptions.copyTo(installationVmoptions)
        }
        // Refers to the receiver's own intellijOptions: when it names an extra variable, that
        // variable points to the copy as well.
        intellijOptions?.vmoptionsEnvironmentVariable?.let { result += it to installationVmoptions.absolutePath }
        result += env_idea_vmoptions_file to installationVmoptions.absolutePath
        return result to installationVmoptions
    }

    // Only when the step has intellijOptions is the temporary vmoptions file read, redirected and
    // saved. Otherwise the step is returned with just the vmoptions variable added.
    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        val intellijOptions = step.intellijOptions
        val (currentStep, vmoptionsFile) = step.withVmoptionsPath(tempDir, item)
        if (intellijOptions != null) {
            val vmoptions = readVmOptions(vmoptionsFile)
            if (intellijOptions.dirsToCopy.isNotEmpty()) {
                // Checked only when directories must be copied. A config property that points
                // outside the channel directory aborts the step. errorResult never returns, which
                // is why sourceDir is smart-cast to non-null below.
                val oldConfigDir = vmoptions.getSystemProperty(stringTable[68])
                if (oldConfigDir != null) {
                    val expectedConfigDir = item.channel.channelDirectory.toNativeSeparatorsInVmOptions()
                    if (!oldConfigDir.startsWith(expectedConfigDir)) {
                        errorResult(stringTable[61])
                    }
                }
            }
            // Each name is both a system property and the subfolder name under tempDir. Its source
            // comes from the vmoptions property or from the platform's default folder.
            intellijOptions.dirsToCopy.forEach { option ->
                val sourceDir = resolveIntellijDataDirectory(item, vmoptions, option)
                if (sourceDir == null) {
                    errorResult(stringTable[6] + option + stringTable[27] + item.installDir)
                }
                if (!sourceDir.exists()) {
                    errorResult(stringTable[45] + sourceDir + stringTable[36])
                }
                Logger.debug(step.id + stringTable[69] + sourceDir + stringTable[1] + tempDir)
                val destinationFolder = (tempDir / option)
                // copyRecursively does not overwrite by default, so leftover files in the
                // destination make it fail.
                sourceDir.copyRecursively(destinationFolder)
                // Repoints the property at the copy, so the step works on copied data and not on
                // the user's real folder.
                vmoptions.setSystemProperty(
                    option,
                    destinationFolder.toNativeSeparatorsInVmOptions()
                )
            }
            // Fresh, empty folders, each named like its property.
            intellijOptions.dirsToCreate.forEach { option ->
                val folder = tempDir / option
                folder.mkdirs()
                vmoptions.setSystemProperty(
                    option,
                    folder.toNativeSeparatorsInVmOptions()
                )
            }
            vmoptions.setSystemProperty(stringTable[35], logsDir.toNativeSeparatorsInVmOptions())
            if (intellijOptions.additionalVmoptionsContent.isNotEmpty()) {
                // Applied after the directory properties and before the proxy options.
                vmoptions.applyVmOptions(VmOptionsEditor.fromString(intellijOptions.additionalVmoptionsContent))
            }
            ensureIntelliJFeedProxy(vmoptions, intelliJPluginsProxy, item)

            // Runs after every addition, so no option with this prefix survives in the saved file,
            // whichever step added it.
            vmoptions.removeOptionsByPrefix(stringTable[28])
            vmoptions.save(vmoptionsFile)
        }
        return currentStep
    }

    override fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep.Command {
        val additionalVmOptions = command.intellijOptions?.additionalVmoptionsContent
        // Without extra content, no temporary vmoptions copy is made and the command goes out
        // unchanged.
        if (additionalVmOptions.isNullOrEmpty()) return command

        // If the command already carries the vmoptions variable, that file is edited in place.
        val (currentCommand, vmoptionsFile) = command.withVmoptionsPath(tempDir, item)

        val vmoptions = readVmOptions(vmoptionsFile)
        vmoptions.applyVmOptions(VmOptionsEditor.fromString(additionalVmOptions))
        ensureIntelliJFeedProxy(vmoptions, intelliJPluginsProxy, item)

        vmoptions.removeOptionsByPrefix(stringTable[56])
        vmoptions.save(vmoptionsFile)

        return currentCommand
    }

    override fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
        // Copies each line of the step's progress file into the debug log between two info lines.
        // A missing file yields only the two info lines.
        val progressFile = logsDir / stringTable[64]
        Logger.info(progressFile.name + stringTable[3])
        if (progressFile.exists()) {
            progressFile.readLines().forEach {
                val message = it.trim()
                Logger.debug("${step.id}${stringTable[37]}$message")
            }
        }
        Logger.info(progressFile.name + stringTable[74])
    }

    /**
     * Handle vmoptions file for the new item.
     */
    fun handleVmOptions(item: LocalFeedItem, previous: LocalFeedItem?) {
        // Items without an IntelliJ platform get no vmoptions handling.
        val platform = item.feedItem.intelliJPlatform ?: return
        // Undoes the Windows bin renames before any vmoptions source is examined.
        restoreOriginalFilesInBin(item.installDir)

        restoreUserVmOptions(item)

        val channelVmoptionsFile = item.channelVmOptionsPath
        // Sources are tried in priority order, and the first one that exists wins.
        try {
            if (channelVmoptionsFile.exists()) {
                Logger.debug(stringTable[73] + channelVmoptionsFile)
                return
            }

            if (previous != null && previous.channelVmOptionsPath.exists()) {
                makeChannelVmOptionsFromPreviousItem(previous, item)
                return
            }
            // Other installs in the same channel, excluding the one with this item's install
            // directory.
            for (otherItem in getOtherChannelItems(item)) {
                if (otherItem.channelVmOptionsPath.exists()) {
                    makeChannelVmOptionsFromPreviousItem(otherItem, item)
                    return
                }
            }

            val userVmoptionsPath = getUserVmOptionsPath(item)
            if (userVmoptionsPath != null && File(userVmoptionsPath).exists()) {
                makeChannelVmOptionsFromUserVmOptions(userVmoptionsPath, item)
                return
            }

            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        } finally {
            if (channelVmoptionsFile.exists()) {
                ensureCorrectSettings(item, intelliJPluginsProxy, false)
            }
        }
    }

    // Null when the platform names no user vmoptions file. Environment variables in the configured
    // path are expanded.
    private fun getUserVmOptionsPath(item: LocalFeedItem): String? {
        val platform = item.feedItem.intelliJPlatform ?: errorResult(stringTable[16])
        val path = platform.userVmOptionsFile
        if (path.isEmpty()) {
            return null
        }
        return path.expandEnvironmentVariables()
    }

    private fun getOtherChannelItems(item: LocalFeedItem): List<LocalFeedItem> {
        // Reads the current snapshot of local items.
        return localFeedItemsProvider.localItems.value
            .filter { it.channel == item.channel && !it.isEqualByInstallDir(item) }
    }

    /**
     * Reverts file renames by installation patch.
     */
    private fun restoreOriginalFilesInBin(installDir: String) {
        // On Windows only, every file in bin whose name ends with the table suffix is renamed to
        // its name without the final extension, for example "x.a.b" to "x.a". A failing rename is
        // logged and skipped.
        if (OS.isWindows) {
            val binDir = File(installDir, stringTable[39])
            binDir.listFiles { file ->
                file.isFile && file.name.endsWith(stringTable[10])
            }?.forEach { file ->
                val to = File(binDir, file.nameWithoutExtension)
                Logger.warn(stringTable[22] + file + stringTable[49] + to)
                try {
                    moveFile(file, to)
                } catch (e: Throwable) {
                    Logger.error(e, stringTable[47] + file + stringTable[59] + to)
                }
            }
        }
    }

    /**
     * Coalesce vmoptions from alternative and previous items.
     */
    fun makeChannelVmOptionsFromPreviousItem(previousItem: LocalFeedItem, item: LocalFeedItem) {
        val targetVmOptionsFile = item.channelVmOptionsPath

        val sourceVmOptionsFile = previousItem.channelVmOptionsPath

        val previousVmoptionsContent = sourceVmOptionsFile.readText(OS.systemCharset)

        val currentPlatform = item.feedItem.intelliJPlatform
        if (currentPlatform == null) {
            Logger.warn(stringTable[62])
            return
        }
        val previousPlatform = previousItem.feedItem.intelliJPlatform
        if (previousPlatform == null) {
            Logger.warn(stringTable[21])
            return
        }

        if (!sourceVmOptionsFile.exists()) {
            Logger.warn(stringTable[2] + sourceVmOptionsFile)
            return
        }
        try {
            // Without overwrite, an existing target makes this throw, which leads to the defaults
            // fallback. writeText there replaces whatever is in the file.
            sourceVmOptionsFile.copyTo(targetVmOptionsFile)
            Logger.info(stringTable[14] + sourceVmOptionsFile + stringTable[8] + targetVmOptionsFile)
        } catch (e: Throwable) {
            Logger.error(e, stringTable[48] + sourceVmOptionsFile + stringTable[52] + targetVmOptionsFile + stringTable[42])
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            return
        }

        val sourceDefaultVmOptions = previousPlatform.vmOptionsContent
        val targetDefaultVmOptions = currentPlatform.vmOptionsContent
        // Identical defaults leave the user's file exactly as copied.
        if (sourceDefaultVmOptions != targetDefaultVmOptions) {
            Logger.info(stringTable[57] + targetVmOptionsFile)
            Logger.info(stringTable[40] + previousVmoptionsContent + stringTable[7])

            Logger.info(stringTable[31] + sourceDefaultVmOptions + stringTable[18])
            Logger.info(stringTable[54] + targetDefaultVmOptions + stringTable[18])
            try {
                upgradeVmOptions(targetVmOptionsFile, sourceDefaultVmOptions, targetDefaultVmOptions)
                // Drops the previous item's proxy options before adding the current item's.
                removeIntelliJFeedProxy(previousItem, targetVmOptionsFile)
                ensureIntelliJFeedProxy(item, intelliJPluginsProxy, targetVmOptionsFile)
            } catch (e: Throwable) {
                Logger.error(e, stringTable[43] + targetVmOptionsFile + stringTable[53] + sourceDefaultVmOptions+ stringTable[25] + targetDefaultVmOptions + stringTable[11] + e.message)
                makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            }

            try {
                // Read back only to prove the result is readable; a failure aborts through
                // errorResult.
                targetVmOptionsFile.readText(OS.systemCharset)
            } catch (e: Throwable) {
                errorResult(stringTable[38] + stringTable[23] + e.message, e)
            }
        }
    }

    /**
     * Creates a new vmoptions file content from user vmoptions.
     * @param userVmOptionsPath path to user vmoptions.
     * @param item to get channel vmoptions path from.
     */
    fun makeChannelVmOptionsFromUserVmOptions(
        userVmOptionsPath: String,
        item: LocalFeedItem,
    ) {
        val vmoptionsFile = item.channelVmOptionsPath
        // Deleting first lets the copy below succeed, since copyTo will not overwrite.
        vmoptionsFile.delete()
        Logger.info(stringTable[17] + userVmOptionsPath + stringTable[24] + vmoptionsFile)
        try {
            File(userVmOptionsPath).copyTo(vmoptionsFile)
        } catch (e: Throwable) {
            Logger.error(e, stringTable[44] + userVmOptionsPath + stringTable[24] + vmoptionsFile + stringTable[5] + e.message + stringTable[71])
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        }
    }

    /**
     * Restores user vmoptions once, leaving a marker file next to them.
     */
    fun restoreUserVmOptions(item: LocalFeedItem) {
        // No configured path or no file means there is nothing to restore.
        val userVmoptionsPath = getUserVmOptionsPath(item) ?: return
        val userVmoptionsFile = File(userVmoptionsPath)
        if (!userVmoptionsFile.exists()) {
            return
        }

        val userVmoptionsFolder = userVmoptionsFile.parentFile
        val userVmoptionsMarker = userVmoptionsFolder / stringTable[70]

        if (userVmoptionsMarker.exists()) {
            Logger.debug(stringTable[33] + userVmoptionsMarker + stringTable[65])
            return
        }

        try {
            // The marker is written before the edit, so a failing edit is not retried on the next
            // call. If writing the marker fails, the next call tries again.
            userVmoptionsMarker.writeText("")
        } catch (e: Throwable) {
            Logger.error(e, stringTable[72] + e.message)
        }

        try {
            // An empty edit rereads the file and saves it back in the editor's format.
            editVmOptions(userVmoptionsFile) { }
        } catch (e: Throwable) {
            Logger.error(e, stringTable[29] + userVmoptionsPath + stringTable[12] + e.message)
        }
    }

    fun removeVmOptionsFile(item: LiteLocalFeedItem) {
        val vmOptionsFile = item.channelVmOptionsPath
        // Only a regular file is deleted; a directory at that path stays.
        if (vmOptionsFile.isFile) {
            vmOptionsFile.delete()
        }
    }

    fun removePluginsDirectory(item: LiteLocalFeedItem) {
        val pluginsDirectory = item.getPluginsPath()
        if (pluginsDirectory.exists()){
            pluginsDirectory.deleteRecursively()
        }
    }

    companion object {
        private val companionStringTable = strings<Companion>()

        /**
         * Reads the channel vmoptions and resolves one table-named property through
         * resolveIntellijDataDirectory.
         */
        fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): File? {
            val vmoptionsPath = item.getVmOptionsPath()
            return resolveIntellijDataDirectory(
                item,
                readVmOptions(vmoptionsPath),
                companionStringTable[40]
            )
        }

        private fun resolveIntellijDataDirectory(
            item: LiteLocalFeedItem,
            vmoptions: VmOptionsEditor,
            systemPropertyName: String
        ): File? {
            // An explicit property always wins, even when the folder it names does not exist. The
            // platform default is used only if it exists.
            val inVmOptions = vmoptions.getSystemProperty(systemPropertyName)
            if (inVmOptions != null) {
                return File(inVmOptions)
            }
            val defaultFolder = item.feedItem
                .intelliJPlatform
                ?.getDefaultDirectory(systemPropertyName)
            return defaultFolder?.takeIf { it.exists() }
        }


        /**
         * Applies item plugins directory to vmoptions
         * Try to reuse plugin directory from the previous item or base plugins directory from application
         */
        fun applyPluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?, proxy: IntelliJPluginsProxy) {
            // Stops for items without a platform. The vmoptions file is read first, because its
            // first option matching the table prefix may veto the change.
            val platform = item.feedItem.intelliJPlatform ?: return
            val vmoptions = getChannelVmOptions(item)
            vmoptions.getOptionsByPrefix(companionStringTable[18]).firstOrNull()?.let { value ->
                val baseDir = item.channel.channelDirectory.toNativeSeparatorsInVmOptions()
                // A value outside the channel directory means the plugins location is managed
                // elsewhere, so the file is left alone.
                if (!value.startsWith(baseDir)) {
                    Logger.info(companionStringTable[19] +  item + companionStringTable[51] + value)
                    Logger.info(companionStringTable[38])
                    return
                }
            }
            val pluginsPath = item.getPluginsPath()
            if (!pluginsPath.isDirectory) {
                // Seeds a missing plugins folder from the first earlier folder that exists.
                val sourcePluginsPath = resolveBasePluginsDirectory(item, previous)
                if (sourcePluginsPath != null) {
                    // createDirectory fails if the parent is missing or the path already exists in
                    // some other form.
                    Files.createDirectory(pluginsPath.toPath())
                    sourcePluginsPath.copyRecursively(pluginsPath)
                }
            }
            if (!pluginsPath.isDirectory) {
                // Makes sure the folder exists even when no source was found.
                pluginsPath.mkdir()
            }
            vmoptions.setSystemProperty(
                companionStringTable[0],
                pluginsPath.toNativeSeparatorsInVmOptions()
            )
            // Saves and then normalizes, so the property set above is on disk before
            // ensureCorrectSettings reads the file again.
            vmoptions.save(item.channelVmOptionsPath)
            ensureCorrectSettings(item, proxy, false)
        }

        private fun resolveBasePluginsDirectory(item: LocalFeedItem, previousItem: LocalFeedItem?): File? {
            // Priority order: the previous item's channel plugins folder, then its platform
            // default, then the new platform default. listOfNotNull drops the entries that have no
            // previous item.
            val sourcePluginsDirectory = listOfNotNull(
                previousItem?.getPluginsPath(),
                previousItem?.feedItem?.intelliJPlatform?.defaultPluginsDirectory,
                item.feedItem.intelliJPlatform?.defaultPluginsDirectory,
            ).firstOrNull { it.isDirectory } ?: return null

            Logger.info(companionStringTable[42] +  sourcePluginsDirectory)

            return sourcePluginsDirectory
        }

        fun upgradeVmOptions(
            vmoptionsPath: File,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String
        ) {
            // Merges the file's content, then normalizes it against the next defaults.
            val content = vmoptionsPath.readText(OS.systemCharset)
            val result = upgradeVmOptions(content, previousVmoptionsContent, nextVmoptionsContent)
            VmOptionsEditor.fromString(result).save(vmoptionsPath)
            ensureCorrectSettings(vmoptionsPath, nextVmoptionsContent, false)
        }

        /**
         * @param originalContent user's vmoptions
         * @param previousVmoptionsContent default vmoptions of the previous version
         * @param nextVmoptionsContent default vmoptions of the next version
         */
        fun upgradeVmOptions(
            originalContent: String,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String
        ): String {
            // Keeps the original so the Xmx value and the user properties can be read back after
            // filtering.
            val originalEditor = VmOptionsEditor.fromString(originalContent)
            // clean previous vmoptions from user content

            val previousOptions = previousVmoptionsContent.lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }
            val previousEditor = VmOptionsEditor.fromString(previousVmoptionsContent)
            val nextOptions = nextVmoptionsContent.lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }

            // A user line is dropped only if it is an old default that the new defaults no longer
            // contain. Example: previous {-A,-B}, next {-A,-C}, user {-A,-B,-D} keeps -A and -D;
            // -C is added next. Lines are compared trimmed but kept as written.
            val userEditor = VmOptionsEditor.fromList(originalContent.lines().filter { line ->
                line.isNotBlank() &&
                    (line.trim() !in previousOptions ||
                        line.trim() in nextOptions)
            })
            // add next vmoptions
            userEditor.applyVmOptions(VmOptionsEditor.fromList(nextOptions.filter { it.trim() !in previousOptions }))
            // A user heap equal to the old default counts as untouched, so the new default
            // applies. If the previous defaults have no Xmx, any user Xmx counts as custom and is
            // restored.
            originalEditor.getXmx()?.let { userXmx ->
                if (userXmx != (previousEditor.getXmx() ?: "")) {
                    userEditor.setXmx(userXmx)
                }
            }
            // re-add user properties
            listOf(
                companionStringTable[40],
                companionStringTable[17],
                companionStringTable[0],
                companionStringTable[56]
            )
            .forEach { propertyName ->
                originalEditor.getSystemProperty(propertyName) ?.let { source ->
                    userEditor.setSystemProperty(propertyName, source)
                }
            }
            return userEditor.toString()
        }

        /**
         * Writes the non-blank lines of the given parts to the vmoptions file, applying the parts in order
         */
        fun writeVmOptionsInOrder(vmOptionsPath: File, vararg vmoptions: List<String>) {
            // With no parts, the file is not written.
            if (vmoptions.isEmpty()) {
                Logger.info(companionStringTable[11] + vmOptionsPath)
                return
            }
            val targetVmOptions = VmOptionsEditor.fromList(vmoptions[0].filter { it.isNotBlank() })
            vmoptions.drop(1).forEach {
                targetVmOptions.applyVmOptions(VmOptionsEditor.fromList(it.filter { it.isNotBlank() }))
            }
            targetVmOptions.save(vmOptionsPath)
        }

        fun removeIncompatible(vmoptionsPath: File, incompatibleOptions: List<String>) {
            val vmoptions = readVmOptions(vmoptionsPath)
            // Each entry is removed by prefix. The file is always saved, even if nothing matched.
            incompatibleOptions.forEach {
                vmoptions.removeOptionsByPrefix(it)
            }
            vmoptions.save(vmoptionsPath)
        }

        fun ensureCorrectSettings(item: LocalFeedItem, proxy: IntelliJPluginsProxy, force: Boolean = false) {
            // !! fails for items without a platform. The three steps each read and save the file,
            // so each one sees the previous step's output.
            val data = item.feedItem.intelliJPlatform!!
            val vmoptionsPath = item.channelVmOptionsPath
            removeIncompatible(vmoptionsPath, data.incompatibleOptions)
            ensureIntelliJFeedProxy(item, proxy)
            ensureCorrectSettings(vmoptionsPath, data.vmOptionsContent, force)
        }

        private fun ensureCorrectSettings(vmoptionsPath: File, defaultVmoptionsContent: String, force: Boolean = false) {
            // A missing file is logged and not created.
            if (!vmoptionsPath.exists()) {
                Logger.error(companionStringTable[14] + vmoptionsPath)
                return
            }
            // Starting from force makes a forced call save even when no check changes anything.
            var modified = force
            val defaultVmoptions = VmOptionsEditor.fromString(defaultVmoptionsContent)
            val vmoptions = readVmOptions(vmoptionsPath)

            // ensure XmX
            val defaultXmx = defaultVmoptions.getXmx()
            val xmx = defaultVmoptions.getXmxInMegaBytes()
            // Defaults without a parseable Xmx skip the heap check.
            if (defaultXmx == null || xmx == null) {
                Logger.warn(companionStringTable[15] + vmoptionsPath)
            } else {
                val currentXmx = vmoptions.getXmxInMegaBytes()
                if (currentXmx == null) {
                    Logger.warn(companionStringTable[3] + vmoptionsPath + companionStringTable[4] + defaultXmx)
                    vmoptions.setXmx(defaultXmx)
                    modified = true
                } else if (currentXmx < xmx) {
                    Logger.warn(companionStringTable[55] + currentXmx + companionStringTable[30] + xmx + companionStringTable[39] + defaultXmx + companionStringTable[12] + vmoptionsPath)
                    vmoptions.setXmx(defaultXmx)
                    modified = true
                }
            }
            // A property whose value differs from the expected one is rewritten, and the file is
            // marked for saving.
            if (vmoptions.getSystemProperty(companionStringTable[50]) != companionStringTable[29])  {
                Logger.info(companionStringTable[10] + vmoptionsPath)
                vmoptions.setSystemProperty(companionStringTable[16], companionStringTable[5])
                modified = true
            }

            val tempDir = StandardPaths.getTempDir().canonicalPath

            // A listed property is removed when its path no longer exists and its canonical form
            // lies under the temp directory, which clears entries that point at deleted temporary
            // folders.
            listOf(
                companionStringTable[2],
                companionStringTable[44],
                companionStringTable[7],
                companionStringTable[45],
            ).forEach { property ->
                val value = vmoptions.getSystemProperty(property) ?: return@forEach
                val file = File(value)
                if (!file.exists()) {
                    val canonicalPath = file.canonicalPath
                    if (canonicalPath.startsWith(tempDir)) {
                        Logger.debug(property + "" + file.canonicalPath + companionStringTable[32])
                        vmoptions.removeSystemProperty(property)
                        modified = true
                    }
                }
            }

            // The token is a hash of fixed text around this file's path, reversed, so it is the
            // same on every call for one path and changes if the file moves.
            val tokenKey = sha256base64((companionStringTable[28] + vmoptionsPath + companionStringTable[25]).reversed())
            if (vmoptions.getSystemProperty(companionStringTable[52]) != tokenKey) {
                vmoptions.setSystemProperty(companionStringTable[46], tokenKey)
                modified = true
            }
            // The expected value is the vmoptions file path plus a suffix, and it is rewritten
            // whenever it differs.
            val expectedItemIdeaSystemPath = vmoptionsPath.path + companionStringTable[41]
            if (expectedItemIdeaSystemPath != vmoptions.getSystemProperty(companionStringTable[22])) {
                vmoptions.setSystemProperty(companionStringTable[13], expectedItemIdeaSystemPath)
                modified = true
            }
            // Saved only when a check changed something or force was set.
            if (modified) {
                Logger.info(companionStringTable[34] + vmoptionsPath)
                vmoptions.save(vmoptionsPath)
            }
        }

        private fun ensureIntelliJFeedProxy(vmOptionsEditor: VmOptionsEditor, intelliJPluginsProxy: IntelliJPluginsProxy, item: LocalFeedItem) {
            // Nothing happens when the proxy has no local plugins for the item.
            val proxyInfo = intelliJPluginsProxy.resolveLocalPlugins(item) ?: return
            // Prefixes are stripped before options are added, so repeated calls do not stack
            // copies of options that fall under those prefixes.
            proxyInfo.feedItem.vmOptionsPrefixesToRemove.forEach { vmOptionsEditor.removeOptionsByPrefix(it) }
            // A table placeholder in each option is replaced with the local plugins URL.
            proxyInfo.feedItem.vmOptionsToAdd.forEach { vmOptionsEditor.addOption(it.replace(companionStringTable[21], proxyInfo.localPluginsUrl)) }
        }

        fun ensureIntelliJFeedProxy(item: LocalFeedItem, proxy: IntelliJPluginsProxy, vmOptionsPath: File = item.channelVmOptionsPath) {
            // Non-IntelliJ items are skipped. The default target is the channel file, but callers
            // such as makeChannelVmOptionsFromPreviousItem pass another file.
            if (item.feedItem.intelliJPlatform == null) return
            val vmOptionsEditor = readVmOptions(vmOptionsPath)
            ensureIntelliJFeedProxy(vmOptionsEditor, proxy, item)

            vmOptionsEditor.save(vmOptionsPath)
        }

        fun removeIntelliJFeedProxy(item: LiteLocalFeedItem, vmOptionsPath: File = item.channelVmOptionsPath) {
            // Needs an existing file and a platform with an authenticated plugins URL; the
            // prefixes to strip come from that platform, not from the proxy.
            if (!vmOptionsPath.isFile) return
            val authenticatedPluginsUrl = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return
            val vmOptionsEditor = readVmOptions(vmOptionsPath)
            authenticatedPluginsUrl.vmOptionsPrefixesToRemove.forEach { vmOptionsEditor.removeOptionsByPrefix(it) }
            vmOptionsEditor.save(vmOptionsPath)
        }

        fun getChannelVmOptions(item: LocalFeedItem): VmOptionsEditor {
            return readVmOptions(item.channelVmOptionsPath)
        }

        fun LocalFeedItem.editChannelVmOptions(skipIfNoFile: Boolean = false, action: VmOptionsEditor.() -> Unit) {
            val vmoptions = channelVmOptionsPath
            // With skipIfNoFile, a missing file skips the edit; otherwise the editor starts from
            // whatever readVmOptions returns for that path.
            if (skipIfNoFile && !vmoptions.isFile) return
            val editor = readVmOptions(vmoptions)
            action(editor)
            editor.save(vmoptions)
        }

        fun makeChannelVmOptionsFromItemDefault(item: LocalFeedItem, proxy: IntelliJPluginsProxy) {
            val data = item.feedItem.intelliJPlatform!!
            val vmoptions = item.channelVmOptionsPath
            val defaultVmOptions = data.vmOptionsContent
            Logger.info(companionStringTable[54] + vmoptions + companionStringTable[20] + defaultVmOptions + companionStringTable[27])
            // Replaces any existing content with the platform defaults, then normalizes the file.
            vmoptions.writeText(defaultVmOptions, OS.systemCharset)
            ensureCorrectSettings(item, proxy, false)
        }
    }

}
