/*
 * Collects the projects found by every source and rebuilds the arranged list whenever a source or
 * the settings change. The result is published through a state flow, which readers can also take
 * as a plain list. Arranging sets the Space projects apart and merges the local ones. It attaches
 * Space repository info to them, applies the hidden and favorite marks and default tools from the
 * current settings, and then appends the Space projects. Statistics gets each rebuilt list.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.ProjectsHelper.addExistingGitVcs
import com.jetbrains.toolbox.ProjectsHelper.mergeProjects
import com.jetbrains.toolbox.ProjectsHelper.removeHidden
import com.jetbrains.toolbox.ProjectsHelper.setDefaultOpenItems
import com.jetbrains.toolbox.ProjectsHelper.setupFavorites
import com.jetbrains.toolbox.ProjectsHelper.updateHidden
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.loggingCoroutineExceptionHandler
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The projects of all sources, merged by path, with the user's favorites, hidden projects and
 * default tools from the settings, and the Space repositories they come from.
 */
class ProjectsManagerImpl(
    private val projectSources: List<ProjectSource>,
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManagerImpl,
    private val spaceVcsInfoProvider: SpaceVcsInfoProvider,
) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    private val _projectsFlow = MutableStateFlow(listOf<Project>())
    val projectsFlow: StateFlow<List<Project>> = _projectsFlow.asStateFlow()

    val projects: List<Project>
        get() = _projectsFlow.value

    init {
        launch {
            // Combining with the settings flow only makes a settings change trigger a rebuild,
            // since arrange reads the settings again; collectLatest drops a rebuild still in
            // progress when a newer change arrives.
            combine(projectSources.map { it.projects }) { found -> found.toList().flatten() }
                .combine(settingsManager.settings) { found, _ -> found }
                .collectLatest { found ->
                    _projectsFlow.value = arrange(found)
                    // Reads projects after the assignment, so statistics gets exactly the list
                    // that was just published.
                    statisticsManager.reportProjectStatuses(projects.map { ApplicationManagerModelProjectEntry(it) })
                }
        }
    }

    private fun arrange(found: List<Project>): List<Project> {
        val settings = settingsManager.settings.value
        // Each path whose hiddenAt text is set maps to that text parsed by Instant.parse, so the
        // text must be an ISO-8601 instant, or arrange throws.
        val hidden = settings.projects.mapNotNull { (path, project) -> project.hiddenAt?.let { path to Instant.parse(it) } }.toMap()
        val favorites = settings.projects.filterValues { it.favorite }.keys
        // Space projects skip merging and the hidden and favorite handling, and they are appended
        // unchanged at the end.
        val (space, local) = found.partition { it.type == ProjectType.Space }
        val merged = local.mergeProjects().addExistingGitVcs()
        merged.forEach { project ->
            spaceVcsInfoProvider.provideInfosIfExist(space, project.vcsInfo.map { it.url }).forEach { project.addVcsItem(it) }
        }
        return merged.updateHidden(hidden, settingsManager).removeHidden(hidden).setupFavorites(favorites).setDefaultOpenItems(settings) + space
    }

    /** Looks for projects again in every source. */
    fun refresh() {
        projectSources.forEach { it.forcedSearch() }
    }

    /**
     * Compares only URLs, across all VCS entries of each project, and returns the first match in
     * list order.
     */
    fun getProjectByVcsInfo(vcsInfo: VcsInfo): Project? = projects.firstOrNull { project ->
        project.vcsInfo.any { it.url == vcsInfo.url }
    }
}
