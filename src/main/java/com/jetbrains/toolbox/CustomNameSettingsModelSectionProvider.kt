/*
 * Fills a tool's settings model with the custom names already used by the other installed
 * applications; applying the section changes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.CustomNamesModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class CustomNameSettingsModelSectionProvider(
    private val modelHolder: ApplicationManagerModelHolder
) : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel
    ) {
        // Collect the non-empty custom names of the other installed applications
        val installedApplications = modelHolder.model.value.localEntries
        // Excludes the entry with the same install directory as item, so the tool's own name is
        // not listed. Empty names are dropped, and duplicates stay in the list.
        model.customNames = CustomNamesModel(
            installedApplications
                .filter { !it.localItem.isEqualByInstallDir(item) }
                .map { it.customName }
                .filter { it.isNotEmpty() }
        )
    }

    /**
     * Settings from this section are never written back, so the call returns at once.
     */
    override suspend fun applyModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel
    ) { /* Nothing to apply */
    }
}
