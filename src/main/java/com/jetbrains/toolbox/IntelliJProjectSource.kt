/*
 * Publishes the recent projects of every installed IDE as a StateFlow, rebuilt each time the
 * application model changes or forcedSearch is called. For each local entry, search finds the
 * recent-projects files in all config folders of that IDE. It reads each file through the project
 * cache and turns every listed path into a local Project that the entry's tool can open.
 * addDominates then runs over the whole list. A file that fails to parse gives no projects but
 * does not stop the other files from being read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ProjectsHelper.addDominates
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import java.io.File
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element
import kotlin.coroutines.CoroutineContext

/**
 * The projects that the installed IDEs opened lately: each IDE keeps them in the recent-projects file
 * of its config folder, as entries keyed by the project's path ($USER_HOME$ for the home folder). The
 * config folders of the IDE's older versions are read too, and each project can also be opened with
 * the installed tools that dominate the IDE that opened it.
 */
class IntelliJProjectSource(
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val cache: ProjectCache,
    private val osIntegrationManager: OSIntegrationManager,
) : ProjectSource, CoroutineScope {
    /**
     * SupervisorJob keeps one failed search from cancelling the model collector; the IO dispatcher
     * is used because a search reads and parses files.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    private val _projects = MutableStateFlow(listOf<Project>())
    override val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    init {
        // Runs a search for every model the holder publishes, starting with the current one, for
        // as long as this object's scope lives.
        launch { modelHolder.model.collectLatest { search(it.localEntries) } }
    }

    override fun forcedSearch() {
        // Runs the same search on the model as it is now, without waiting for the model to change.
        launch { search(modelHolder.model.value.localEntries) }
    }

    private fun search(entries: List<ApplicationManagerModelLocalEntry>) {
        // The whole list is replaced at once. An entry without a config path adds nothing, and a
        // project path listed in several files gives one Project per file at this point.
        _projects.value = entries.flatMap { entry ->
            val configDir = entry.localItem.getConfigPath() ?: return@flatMap emptyList()
            // The config folders of every version of this IDE: beside the current one, and as dot folders (older layout)
            val name = configDir.name.trimEnd { it.isDigit() || it == '.' }
            // Trailing digits and dots are cut from the folder name, so "IdeaIC9.1" gives
            // "IdeaIC". The search then covers "IdeaIC*" beside the current folder and ".IdeaIC*"
            // dot folders.
            val files = osIntegrationManager.getOldConfigPaths(listOf(File(configDir.parentFile, "$name*").path), IntelliJConfiguration(".$name*", RECENT_PROJECTS_FILE))
            val openItem = OpenItem.fromFeedItem(entry.localItem, entry.customName)
            files.map(::File).filter { it.isFile }.flatMap(::readRecentProjects).map { (path, openedAt) ->
                val dir = File(path)
                // The project is named after the last segment of its folder and carries the open
                // item of the IDE whose file listed it.
                Project(dir.name, path, dir.absolutePath, openedAt, ProjectType.Local).also { it.appendOpenItem(openItem) }
            }
        }.addDominates(entries)
    }

    /**
     * Any failure while parsing is logged and yields an empty list for this file only.
     */
    private fun readRecentProjects(file: File): List<Pair<String, Instant>> = cache.getOrLoad(file) {
        try {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
            val entries = document.getElementsByTagName("entry")
            (0 until entries.length).mapNotNull { i ->
                val entry = entries.item(i) as Element
                // Entries without a key attribute are skipped. In the key, "$USER_HOME$/work/app"
                // becomes "/home/me/work/app" when user.home is "/home/me".
                val key = entry.getAttribute("key").takeIf { key -> key.isNotEmpty() } ?: return@mapNotNull null
                val path = key.replace("\$USER_HOME\$", System.getProperty("user.home"))
                val options = entry.getElementsByTagName("option")
                // The time comes from the entry's option named projectOpenTimestamp, read as epoch
                // milliseconds; a missing or non-numeric value gives null.
                val openedAt = (0 until options.length).map { j -> options.item(j) as Element }
                    .firstOrNull { option -> option.getAttribute("name") == "projectOpenTimestamp" }
                    ?.getAttribute("value")?.toLongOrNull()
                // Without a timestamp, the project folder's last-modified time is used instead,
                // which is 0 (the epoch) when the folder no longer exists.
                path to (openedAt?.let { millis -> Instant.ofEpochMilli(millis) } ?: Instant.ofEpochMilli(File(path).lastModified()))
            }
        } catch (e: Exception) {
            Logger.warn(e, "Cannot read $it")
            emptyList()
        }
    }

    companion object {
        const val RECENT_PROJECTS_FILE = "recentProjects.xml"
    }
}
