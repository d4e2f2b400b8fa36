/*
 * Fills a projects usage record with counts taken from the given remote project entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class ProjectsStatusesCallback(
    private val remoteEntries: List<ApplicationManagerModelProjectEntry>,
) : (FusFieldDescriptions.Projects) -> Unit {
    override fun invoke(projects: FusFieldDescriptions.Projects) {
        projects.all = remoteEntries.size
        // Three entries with one Space project give all 3 and space 1.
        projects.space = remoteEntries.count { it.project.type == ProjectType.Space }
    }
}
