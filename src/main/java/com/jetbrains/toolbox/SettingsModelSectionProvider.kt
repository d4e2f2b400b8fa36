/*
 * Defines one section of a tool's settings page: generate fills the model from the installed item
 * without suspending, and apply writes the user's changes back and may suspend.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/**
 * One section of a tool's settings page: fills it from the installed item and applies what the user changed.
 */
interface SettingsModelSectionProvider {
    fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)

    suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
}
