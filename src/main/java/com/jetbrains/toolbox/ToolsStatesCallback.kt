/*
 * Copies one tool's product, build, channel settings, custom directory and name, install origin,
 * quality and heap size into a tool usage record. All values are captured at construction and are
 * applied only when the callback is invoked.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class ToolsStatesCallback(
    private val rootItem: RemoteFeedItem,
    private val settings: ChannelSettings,
    private val customDir: String?,
    private val customName: String?,
    private val local: ApplicationManagerModelLocalEntry,
    private val quality: ApplicationQuality,
    private val settingsModel: ToolSettingsModel,
) : Function1<FusFieldDescriptions.Tool, Unit> {


    override fun invoke(tool: FusFieldDescriptions.Tool) {
        tool.product = rootItem.applicationType
        tool.build = rootItem.build
        // stayOn is the pinned version's name, or null when no version filter is set, and
        // stayOnEnabled follows the same check.
        tool.stayOn = settings.filter.version?.name
        tool.stayOnEnabled = settings.filter.version != null
        tool.autoupdateEnabled = settings.installAutomatically
        tool.customDirectory = customDir
        tool.customName = customName
        tool.manuallyInstalled = local.isDetected
        // quality is only reported for tools installed by the app itself
        if (!local.isDetected) {
            tool.quality = quality.name.lowercase()
        }
        // Heap size is set only when IntelliJ settings and their xmx value both exist; otherwise
        // the record keeps its prior value.
        settingsModel.intellij?.xmx?.let {
            tool.heapSize = it
        }
    }
}
