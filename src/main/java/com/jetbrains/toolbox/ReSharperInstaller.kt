package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.set
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.i18n.i18n
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import org.tinylog.kotlin.Logger

// String constants are kept encoded and decoded once when the file class loads.
private val strings: Array<String> = decodeInstallerStrings()

internal fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
    // The scan root is two fixed subfolders under the Windows LocalAppData known folder, resolved
    // through JNA's Shell32Util.
    val toolsDir = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)).div(strings[2]).div(strings[13])
    Logger.info(strings[6] + toolsDir)
    val result = mutableListOf<InstalledDotNetTool>()
    
    val installations = toolsDir.listFiles()
    // listFiles returns null when the folder is missing or unreadable, and that case is treated as
    // no tools.
    if (installations == null) {
        Logger.info(strings[15] + toolsDir)
        return emptyList()
    }

    for (installation in installations) {
        // Each subfolder is one installation, described by the JSON file strings[14]; folders
        // without it are logged and skipped.
        val toolSettingsFile = installation.div(strings[14])
        if (!toolSettingsFile.exists()) {
            Logger.info(strings[9] + toolSettingsFile)
            continue
        }

        try {
            val toolVersion = toolSettingsFile.readBytes().parseJsonObject(toolSettingsFile.path)
            // Version and revision come from the top level, while name, hive and wave come from
            // the nested object at strings[4].
            val version = toolVersion[strings[7]].toInt()
            val revision = toolVersion[strings[3]].toInt()
            val command = toolVersion[strings[4]].toObject()
            val name = command[strings[11]].asString()
            val hive = command[strings[5]].asString()
            val wave = command[strings[1]].toInt()

            val tool = InstalledDotNetTool(installation, version, revision, name, hive, wave)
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
        // This table uses two parts: the first has length 33 and seed 27, the second length 8 and
        // seed 51, and each later length is read from the char after a chunk.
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
    // Single-char chunks get an extra XOR with 0x50.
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
        // With seed 27, index 0 uses 27 xor 11 = 16, and the mask repeats every 7 chars.
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}

class ReSharperInstaller(
    private val settingsManager: ChannelSettingsManager,
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val progressManager: ProgressManager
) : ApplicationHandler() {
    override val name: String
        get() = installerStrings[7]

    private fun isReSharperItem(item: LocalFeedItem): Boolean = item.feedItem.resharper != null

    override suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress
    ) {
        if (!isReSharperItem(item)) {
            return
        }

        // Activate mode picks the first-install or subsequent-install arguments from the stored
        // active build.
        callReSharperInstaller(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        if (!isReSharperItem(item)) {
            return
        }

        // The previous item is not consulted; the decision rests only on the channel's stored
        // active build.
        callReSharperInstaller(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {

    }

    override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
        if (!isReSharperItem(item)) {
            return
        }

        // Deactivate mode still needs the installer executable in installDir, because
        // getReSharperInstallerExe looks it up there.
        callReSharperUninstaller(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {

    }

    /**
     * Collects the hives recorded in the settings of local items of one application type, loading
     * settings once per channel id. runBlocking is used because pickNewHiveName, which calls this,
     * does not suspend.
     */
    fun getExistingHives(application_type: String): Set<String> {
        val existing_hives_by_channel_id = mutableSetOf<String>()
        val existing_hives = mutableSetOf<String>()

        for (candidate_install in localFeedItemsProvider.localItems.value) {
            if (candidate_install.applicationType != application_type || candidate_install.channelId in existing_hives_by_channel_id) continue
            // The channel id is marked before loading, so a channel with no settings or no hive is
            // not loaded again.
            existing_hives_by_channel_id += candidate_install.channelId

            val channel_settings = runBlocking { settingsManager.loadChannelSettings(candidate_install) } ?: continue
            val hive = getHiveFromChannelSettings(channel_settings) ?: continue

            existing_hives += hive
        }

        return existing_hives
    }

    /**
     * Hands out the empty hive name first; once a channel holds it, returns HIVE_PREFIX plus the
     * lowest unused number. For example, with the empty name, prefix0 and prefix1 taken, it
     * returns prefix2.
     */
    fun pickNewHiveName(application_type: String): String {
        val HIVE_PREFIX = installerStrings[30]
        val HIVE_INDEX_LIMIT = 100_000
        val existing_hives = getExistingHives(application_type)

        if ("" !in existing_hives) {
            return ""
        }

        for (hive_number in 0 until HIVE_INDEX_LIMIT) {
            val hive_with_number = HIVE_PREFIX + hive_number
            if (hive_with_number !in existing_hives) {
                return hive_with_number
            }
        }

        // When all 100000 numbered names are taken, an IllegalStateException lists the existing
        // hives.
        throw IllegalStateException(installerStrings[25] + existing_hives.joinToString())
    }

    /**
     * Returns the hive stored for the item's channel, otherwise picks one and saves it so later
     * calls for the channel get the same name.
     */
    suspend fun getHive(item: LocalFeedItem): String {
        val channel_settings = settingsManager.loadChannelSettings(item)
        val hive_name_from_settings = getHiveFromChannelSettings(channel_settings)
        if (hive_name_from_settings != null) {
            return hive_name_from_settings
        }

        val new_hive_name = pickNewHiveName(item.applicationType)
        Logger.info(installerStrings[18] + new_hive_name + "")

        settingsManager.updateSettings(item.channel) {
            // The stored active build is copied into the new settings object, so assigning a hive
            // does not clear it.
            it.resharper = ReSharperChannelSettings(hive = new_hive_name, activeBuild = it.resharper?.activeBuild)
        }

        return new_hive_name
    }

    suspend fun getActiveBuild(channel: LocalChannel): String? {
        return settingsManager.loadChannelSettings(channel)?.resharper?.activeBuild
    }

    suspend fun setActiveBuild(channel: LocalChannel, activeBuild: String) {
        settingsManager.updateSettings(channel) {
            // Mirrors getHive's update: the hive is carried over while only the active build is
            // replaced.
            it.resharper = ReSharperChannelSettings(hive = it.resharper?.hive, activeBuild = activeBuild)
        }
    }

    /**
     * In activate mode, no active build uses firstInstallArgs, a different active build uses
     * subsequentInstallArgs, and the same build does nothing. In deactivate mode, uninstallArgs
     * run and the active build is cleared only when the stored build equals the item build;
     * otherwise nothing happens.
     */
    private suspend fun callReSharperInstallerWithoutProgress(
        item: LocalFeedItem,
        activate: Boolean
    ) {
        val resharper = item.feedItem.resharper ?: throw IllegalStateException(installerStrings[13])
        // The hive is resolved, and possibly saved, and the executable located before any
        // decision, so a missing or ambiguous executable throws before the active build is read or
        // changed.
        val hive = getHive(item)
        val installerLocation: File = getReSharperInstallerExe(File(item.installDir))
        val active_build = getActiveBuild(item.channel) ?: ""

        val (programArgs: List<String>, nextBuild: String) = when {
            activate -> when {
                active_build.isNotEmpty() -> {
                    Logger.info(installerStrings[8] + active_build)
                    Logger.info(installerStrings[11] + item.feedItem.build)
                    if (active_build == item.feedItem.build) {
                        Logger.info(installerStrings[29])
                        return
                    }
                    // Example: with stored build A and item build B, subsequentInstallArgs are
                    // used and B becomes the active build.
                    Pair(resharper.subsequentInstallArgs, item.feedItem.build)
                }
                else -> {
                    Logger.info(installerStrings[2])
                    Pair(resharper.firstInstallArgs, item.feedItem.build)
                }
            }
            else -> {
                if (active_build.isEmpty()) {
                    Logger.info(installerStrings[24])
                    return
                }

                Logger.info(installerStrings[20] + active_build)
                Logger.info(installerStrings[28] + item.feedItem.build)
                if (active_build == item.feedItem.build) {
                    // An empty next build is stored, so the next activation is treated as a first
                    // install.
                    Pair(resharper.uninstallArgs, "")
                } else {
                    Logger.info(installerStrings[21])
                    return
                }
            }
        }
        // The active build is recorded before the process runs, and process failures below are
        // only logged, so settings reflect the attempted action whatever the process outcome.
        setActiveBuild(item.channel, nextBuild)

        val user_provided_args = prepareProcessArgs(programArgs, hive)

        val timestamp = DateTimeFormatter.ofPattern(installerStrings[12]).format(LocalDateTime.now())

        // The file name embeds the timestamp from pattern installerStrings[12], giving each run
        // its own log file in logsDirectory.
        fun makeLogFile() = logsDirectory / (installerStrings[19] + timestamp + installerStrings[0])
        val log_file = makeLogFile()

        // The log-file argument is appended after the hive-substituted arguments from the feed
        // item.
        val args = user_provided_args + listOf(installerStrings[17] + log_file)

        try {
            // Errors from running the process are logged and swallowed, so the hook still
            // completes.
            Processes.executeProcessAndWait(installerLocation, args)
        } catch (t: Throwable) {
            Logger.warn(t, installerStrings[4])
        }
    }

    private suspend fun callReSharperUninstaller(item: LocalFeedItem) {
        val action_description = i18n.tr(installerStrings[1])
        Logger.info(action_description)
        // An indeterminate progress covers the call; finally advances and closes it even when the
        // call throws, and the exception still propagates.
        val action_progress = progressManager.createProgress(action_description, ActionProgress.ProgressType.INDETERMINATE)
        try {
            callReSharperInstallerWithoutProgress(item, activate = false)
        } finally {
            action_progress.advance(1)
            action_progress.close()
        }
    }

    private suspend fun callReSharperInstaller(item: LocalFeedItem) {
        Logger.info(installerStrings[22] + item.feedItem.presentableFullNameAndVersion + installerStrings[10])

        val action_description = i18n.tr(installerStrings[26])
        // The progress is handled the same way as in the uninstall path, here wrapping activate
        // mode.
        val action_progress = progressManager.createProgress(action_description, ActionProgress.ProgressType.INDETERMINATE)
        try {
            callReSharperInstallerWithoutProgress(item, activate = true)
        } finally {
            action_progress.advance(1)
            action_progress.close()
        }
    }

    companion object {
        // Encoded string tables, decoded once when the class is loaded
        private val installerStrings: Array<String> = mutableListOf<String>().apply {
            // Both parts append to one list, so the second part's strings continue the index
            // numbering after the first part's.
            decodeSegments(this, "", 4, 29, intArrayOf(79, 126, 66, 114, 17, 31, 1), 1)
            decodeSegments(this, "", 95, 9, intArrayOf(79, 126, 66, 114, 17, 31, 1), 1)
        }.toTypedArray()

        private val companionStrings: Array<String> = mutableListOf<String>().apply {
            // This table uses its own masks and key, and 0x14 as the single-char XOR.
            decodeSegments(this, "", 25, 18, intArrayOf(109, 14, 98, 10, 16, 8, 20), 0x14)
            decodeSegments(this, "", 4, 88, intArrayOf(109, 14, 98, 10, 16, 8, 20), 0x14)
        }.toTypedArray()

        // Each segment after the first is preceded by a char holding its length
        private fun decodeSegments(
            out: MutableList<String>,
            blob: String,
            firstLength: Int,
            key: Int,
            masks: IntArray,
            singleCharMask: Int,
        ) {
            var length = firstLength
            var index = 0
            while (true) {
                // The first segment uses the given length; after that, the char at index gives the
                // next length and is skipped before the segment is read.
                val chars = blob.substring(index, index + length).toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor singleCharMask).toChar()
                }
                for (i in chars.indices) {
                    // With key 29 and mask 79, index 0 uses 29 xor 79 = 82.
                    chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
                }
                out += String(chars).intern()
                index += length
                if (index >= blob.length) {
                    break
                }
                length = blob[index].code
                index++
            }
        }

        fun getHiveFromChannelSettings(channel_settings: ChannelSettings?) = channel_settings?.resharper?.hive

        fun prepareProcessArgs(user_provided_args: List<String>, hive: String): List<String> {
            // Every occurrence of the placeholder companionStrings[7] in every argument is
            // replaced with the hive.
            return user_provided_args.map { it.replace(companionStrings[7], hive) }
        }

        /**
         * Requires exactly one file whose name ends with companionStrings[39]. An unlistable
         * folder, no match and several matches each throw IllegalStateException with its own
         * message.
         */
        fun getReSharperInstallerExe(installPath: File): File {
            val candidate_install_exes = installPath.listFiles { _, name -> name.endsWith(companionStrings[39]) }
                ?: throw IllegalStateException(companionStrings[34] + installPath)

            if (candidate_install_exes.isEmpty()) {
                throw IllegalStateException(companionStrings[4] + installPath)
            }

            if (candidate_install_exes.size > 1) {
                throw IllegalStateException(companionStrings[30] + installPath + companionStrings[40] + candidate_install_exes.joinToString { it.name })
            }

            return candidate_install_exes.single()
        }

        /**
         * Adds a feed item for each listed executable that exists in the folder of each detected
         * tool with this short name, wave and hive; absent executables are skipped.
         */
        private fun addTool(
            tools: List<InstalledDotNetTool>,
            wave: Int,
            hive: String,
            toolName: String,
            tool_exe_names: List<String>,
            rootItem: RemoteFeedItem,
            toolsList: MutableList<LocalFeedItem>,
        ) {
            for (tool in tools) {
                if (tool.shortName != toolName || tool.wave != wave || tool.hive != hive) {
                    continue
                }

                for (tool_exe_name in tool_exe_names) {
                    val tool_exe = tool.path / tool_exe_name
                    if (!tool_exe.exists()) {
                        continue
                    }

                    toolsList += makeOpenToolFeedItem(tool_exe, rootItem.version, rootItem.build, toolName)
                }

                Logger.warn(
                    companionStrings[8] + toolName + companionStrings[14] + wave + companionStrings[5] + hive +
                        companionStrings[15] + tool.path + companionStrings[12] + tool_exe_names.joinToString() +
                        companionStrings[0]
                )
            }
        }

        /**
         * Builds a Windows copy-package feed item whose application type and command are the
         * executable's file name and whose icon is read from the executable. It then wraps that
         * item as a detected application installed in the executable's folder, on a channel keyed
         * by the executable's path.
         */
        private fun makeOpenToolFeedItem(
            toolPath: File,
            version: String,
            build: String,
            title: String,
        ): LocalFeedItem {
            val feedItem = RemoteFeedItem(
                applicationType = toolPath.name,
                name = title,
                version = version,
                build = build,
                iconUrl = getIconUrlFromExe(toolPath),
                `package` = ApplicationPackage(
                    RemoteOs.Windows,
                    ApplicationPackageType.Copy,
                    "",
                    0L,
                    command = toolPath.name,
                )
            )
            return LocalFeedItem.detectedApplication(
                feedItem,
                installLocation = toolPath.parent,
                channel = LocalChannel(
                    true,
                    toolPath,
                    toolPath.name,
                    companionStrings[10],
                    false,
                ),
                installOptions = null,
                title,
            )
        }

        fun getOpenFeedItems(
            localDetectedFeed: List<LocalFeedItem>,
            localEntry: ApplicationManagerModelLocalEntry
        ): List<LocalFeedItem> {
            if (localEntry.localItem.feedItem.resharper == null) {
                return emptyList()
            }

            val toolsWave = localEntry.rootItem.build.split('.').first().toIntOrNull() ?: return emptyList()

            val hive = getHiveFromChannelSettings(localEntry.settings) ?: return emptyList()

            val installedTools = detectInstalledDotNetTools()

            val toolsList = mutableListOf<LocalFeedItem>()

            for (item in localDetectedFeed) {
                if (VisualStudio.isVisualStudioApplicationType(item.applicationType)) {
                    if (VisualStudio.getHive(item) == hive) {
                        // An item the VisualStudio helper recognizes in the same hive is kept only
                        // if a detected tool exists that is named companionStrings[6] plus its
                        // major version and has a matching instance hive and wave; build 17.8.1
                        // gives major 17.
                        val vsBuildNumber = item.build.split('.').first().toIntOrNull() ?: continue

                        val instanceId = VisualStudio.getInstanceId(item)
                        // The instance hive is the instance id followed by the hive, or the hive
                        // alone when the id is null.
                        val instanceHive = instanceId?.let { instanceId + hive } ?: hive

                        if (installedTools.none { t -> t.shortName == companionStrings[6] + vsBuildNumber && t.hive == instanceHive && t.wave == toolsWave }) {
                            continue
                        }

                        toolsList += item
                    }
                }
            }

            // Each call looks for one tool by short name and its candidate executable names.
            addTool(installedTools, toolsWave, hive, companionStrings[22], listOf(companionStrings[29]), localEntry.rootItem, toolsList)
            addTool(installedTools, toolsWave, hive, companionStrings[37], listOf(companionStrings[28], companionStrings[26]), localEntry.rootItem, toolsList)
            addTool(installedTools, toolsWave, hive, companionStrings[25], listOf(companionStrings[33]), localEntry.rootItem, toolsList)
            addTool(installedTools, toolsWave, hive, companionStrings[27], listOf(companionStrings[17]), localEntry.rootItem, toolsList)

            val resolved_root_item = localEntry.localItem.feedItem.toJson().toMutableMap().apply {
                put(companionStrings[3], true)
                put(companionStrings[20], companionStrings[24])
            }

            val resharper_spec: MutableMap<String, JsonElement> = resolved_root_item[companionStrings[13]].toObject().toMutableMap()
            resharper_spec.put(companionStrings[18], companionStrings[2] + hive)
            resolved_root_item[companionStrings[9]] = resharper_spec

            // When the channel settings ask for admin rights, every returned item is copied with
            // run-as-administrator set.
            return if (localEntry.settings?.runAsAdmin == true) toolsList.map { it.withRunAsAdministrator(true) } else toolsList
        }
    }
}
