package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.serialization.json.JsonObject

@Suppress("UNUSED")
class ReSharperSettingsModelSectionProvider : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val resharper = item.feedItem.resharper
        // Only add the section to the model when the feed item carries ReSharper data.
        model.resharper = if (resharper != null) JsonObject(emptyMap()) else null
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    }
}
