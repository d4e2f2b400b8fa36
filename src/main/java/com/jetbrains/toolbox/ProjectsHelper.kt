package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

internal object ProjectsHelper {

    // strings are kept encoded and decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    ////////////////////////////// BEGIN: GIT VCS INFORMATION HANDLER //////////////////////////////////

    //cache VcsInfo, as there is no need to search multiple times for vcs files/information
    private val vcsInfoCache: ConcurrentHashMap<String, VcsInfo> = ConcurrentHashMap<String, VcsInfo>()

    /**
     * This functions returns an instance of VcsInfo read from the git config file of the open project.
     *
     * @param openProject open project.
     * @return the instance of VcsInfo containing the Url, or VcsInfo.NO_VCS if none is found.
     */
    private fun getExistingGitVcs(openProject: Project): VcsInfo {
        val dotGitDir = File(openProject.fullPath).div(strings[4])
        val dotGitConfigFile = dotGitDir.div(strings[11])
        //cache this result using the absolutePath to the .git config
        return vcsInfoCache.computeIfAbsent(dotGitConfigFile.absolutePath) {
            try {
                if (dotGitConfigFile.exists()) {
                    val lines = dotGitConfigFile.readLines()

                    //used to check if within remote origin
                    var isInsideRemoteOrigin = false
                    for (line in lines) {
                        if (line.trimIndent().startsWith(strings[19])) {
                            isInsideRemoteOrigin = true
                            continue
                        }
                        //check if inside the remote origin segment of the .git/config
                        if (isInsideRemoteOrigin) {
                            if (line.startsWith("") && !line.startsWith(strings[1])) {
                                isInsideRemoteOrigin = false
                            }

                            val equalityKeyValue = line.split(strings[14].toRegex()).filter { it.isNotEmpty() }
                            if (equalityKeyValue.size > 1) {
                                if (equalityKeyValue[0] == strings[21]) {
                                    return@computeIfAbsent VcsInfo(equalityKeyValue[1])
                                }
                            }
                        }
                    }
                }
            } catch (failure: Throwable) {
                Logger.info(failure, "${strings[10]}${openProject.fullPath}${strings[5]}${failure.message}")
            }
            return@computeIfAbsent VcsInfo.NO_VCS
        }
    }

    /**
     * This function adds the existing trackable git url in the work directory, and if present assigns it to the VcsInfo field, in the project object.
     *
     * @return the same list of projects, updated with the VcsInfo object.
     */
    fun List<Project>.addExistingGitVcs(): List<Project> {
        for (project in this) {
            val vcs = getExistingGitVcs(project)
            if (vcs != VcsInfo.NO_VCS) {
                project.addVcsItem(vcs)
            }
        }

        return this
    }


    ////////////////////////////// END: GIT VCS INFORMATION HANDLER //////////////////////////////////


    /**
     * A utility function that checks the current projects against the hidden timestamps from settings.
     * A project that is newer than its corresponding hidden timestamp is marked as not hidden in the settings.
     *
     * Warning: This function mutates settings, so it should not be used as pure function.
     */
    fun List<Project>.updateHidden(hidden: Map<String, Instant>, settingsManager: SettingsManager): List<Project> {
        forEach { project ->
            val path = project.fullPath
            val hiddenAt = hidden[path]

            if (hiddenAt != null) {
                if (hiddenAt < project.lastModified) {
                    // compareAndSet loop to handle potential concurrent modifications
                    settingsManager.settings.update { currentSettings ->
                        currentSettings.markProjectHidden(path, false)
                    }
                }
            }
        }
        return this
    }

    /**
     * A utility function that marks all current projects according to favorite status in settings
     *
     * Warning: This function mutates projects, so it should not be used as pure function.
     */
    fun List<Project>.setupFavorites(favorites: Set<String>): List<Project> {
        forEach { project -> project.favorite = project.fullPath in favorites }
        return this
    }

    /**
     * A utility function that filters out hidden projects, keeping those that are newer than their hidden timestamp
     */
    fun List<Project>.removeHidden(hidden: Map<String, Instant>): List<Project> {
        val result = ArrayList<Project>()

        forEach { project ->
            val path = project.fullPath
            val hiddenAt = hidden[path] ?: Instant.MIN

            if (hiddenAt < project.lastModified) {
                result.add(project)
            }
        }

        return result
    }

    /**
     * A utility function that appends the dominating activation items as open items of the projects
     *
     * @param localItems the list of items that are to be matched with the list of projects. Cached if same applicationType
     */
    fun List<Project>.addDominates(localItems: List<ApplicationManagerModelLocalEntry>): List<Project> {
        val cache: MutableMap<String, List<ApplicationManagerModelLocalEntry>> = mutableMapOf()

        val candidates = filter { project -> project.openItems().isNotEmpty() }

        candidates.forEach { project ->
            val firstOpenItem = project.openItems()[0]

            val applicationType = firstOpenItem.applicationType
            cache.putIfAbsent(applicationType, ApplicationManagerImpl.findDominatingActivationItem(localItems, applicationType))

            val openItems = project.openItems()
            val activeLatestSnapshots = cache[applicationType]

            activeLatestSnapshots?.forEach { latestSnapshot ->
                val convertedLatestSnapshot = OpenItem.fromFeedItem(latestSnapshot.localItem, latestSnapshot.customName)

                val alreadyOpenItem = openItems.any { item -> item.build == convertedLatestSnapshot.build && item.applicationType == convertedLatestSnapshot.applicationType }
                if (!alreadyOpenItem) {
                    project.appendOpenItem(convertedLatestSnapshot)
                }
            }
        }
        return this
    }

    /**
     * A utility function for setting up open items that are default
     */
    fun List<Project>.setDefaultOpenItems(settings: SelfSettings): List<Project> {
        forEach { project ->
            val defaultOpenItem = settings.getDefaultOpenItem(project.fullPath)
            if (!defaultOpenItem.isEmpty()) {
                project.defaultOpenItemKey = defaultOpenItem
            }
        }

        return this
    }


    //////////////////////////////////////////// BEGIN: ALL THINGS MERGE /////////////////////////////////////////////

    /**
     * Utility for getting the project path key, case-insensitive on Windows
     */
    private fun getFullPathKey(project: Project): String = if (OS.isWindows()) project.fullPath.lowercase() else project.fullPath

    fun List<Project>.mergeProjects(): List<Project> {
        val grouped = groupBy { project -> getFullPathKey(project) }.mapValues { group -> group.value.toMutableList() }

        val merged = grouped
            .mapValues { group ->
                if (group.value.size > 1) {
                    //First sort the values of projects in order of time
                    group.value.sortWith { o1, o2 -> Project.compareByTime(o1, o2) }

                    val project = group.value.first().deepCopy()
                    for (i in 1..<group.value.size) {
                        project.merge(group.value[i])
                    }

                    // use the first installed open item of the merged project, if any, as its default open item
                    project.openItems().firstOrNull { it.installed }?.let {
                        project.defaultOpenItemKey = ApplicationIdAndChannel(it.applicationType, it.channelId)
                    }

                    project.sortOpenItems()

                    project
                } else {
                    group.value.first().deepCopy()
                }
            }

        return merged.values.toList()
    }

    //////////////////////////////////////////// STRING DECODING /////////////////////////////////////////////

    private fun decodeStrings(): Array<String> {
        val result = Array(23) { "" }
        var count = 0
        // each encoded block holds length-prefixed segments; the first segment's length is given separately
        for ((encoded, firstLength, key) in listOf(Triple("", 6, 89), Triple("", 3, 35))) {
            var segmentLength = firstLength
            var index = 0
            while (true) {
                result[count++] = decodeString(key, prepareChars(encoded.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= encoded.length) {
                    break
                }
                segmentLength = encoded[index].code
                index++
            }
        }
        return result
    }

    private fun prepareChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1f).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 42
                1 -> 71
                2 -> 81
                3 -> 88
                4 -> 96
                5 -> 14
                else -> 31
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
