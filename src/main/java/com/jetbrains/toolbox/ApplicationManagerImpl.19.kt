package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Activation
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus.Counters.ToolAction
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager,
    RemoteFeedItemInstallHandler,
    ProtocolHandler {
    companion object {
        // Entries whose activation lists the given application type (case-insensitive) as dominated.
        fun findDominatingActivationItem(items: List<ApplicationManagerModelLocalEntry>, applicationType: String): List<ApplicationManagerModelLocalEntry> {
            return items.filter { entry ->
                val activation: Activation? = entry.localItem.feedItem.activation
                activation?.dominates?.any { applicationType.equals(it, ignoreCase = true) } ?: false
            }
        }
    }

    private lateinit var storageManager : StorageManagerImpl

    private lateinit var statisticsManager : StatisticsManagerImpl

    private lateinit var settings : ChannelSettingsManager

    private suspend fun skipUpdate(local: ApplicationManagerModelLocalEntry, skipItem: RemoteFeedItem) {
        try {
            val localItem: LocalFeedItem = local.localItem
            Logger.info(Messages.getString(84) + skipItem)
            val settings: ChannelSettings = local.settings
            val settingsFilter = LocalApplicationsFilter.fromSettingsJSON(settings)
            settingsFilter.skipUpdate(skipItem.build)
            this.settings.updateSettings(localItem.channel,
                SkipUpdateSettings(settingsFilter)
            )

            this@ApplicationManagerImpl.statisticsManager.getLogger().logVararg(
                ToolAction.skipUpdate,
                SkipUpdateLog(localItem, local, skipItem))
        } catch (e: Throwable) {
            Logger.error(e, Messages.getString(25))
        }
    }

    override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)
    }

    private fun logUpdateTool(stage: String, id: Int, tool: String, fromBuild: String, toBuild: String, result: String? = null,
                              isUpdateAll : Boolean = false, isAutoUpdate : Boolean = false, patch: String? = null) {
        statisticsManager.getLogger().logVararg(ToolAction.update, UpdateToolLog(id, tool, stage, fromBuild, toBuild, isUpdateAll, isAutoUpdate, result, patch))
    }

    private fun logUpdateLocalTool(stage: String, id: Int, tool: String, oldBuild: String, newBuild: String, isUpdateAll : Boolean, result: String? = null) {
        statisticsManager.getLogger().logVararg(ToolAction.reinstall, UpdateLocalToolLog(id, tool, stage, oldBuild, newBuild, isUpdateAll, result))
    }

    private fun logDowngradeTool(stage: String, id: Int, tool: String, fromBuild: String, toBuild: String, result: String? = null) {
        statisticsManager.getLogger().logVararg(ToolAction.downgrade, DowngradeToolLog(id, tool, stage, fromBuild, toBuild, result))
    }

    private fun logInstallTool(stage: String, id: Int, tool: String, build: String, result: String? = null) {
        statisticsManager.getLogger().logVararg(ToolAction.install, InstallToolLog(id, tool, stage, build, result))
    }

    private fun logRollbackTool(tool: String, fromBuild: String, toBuild: String, result: String) {
        statisticsManager.getLogger().logVararg(ToolAction.rollback, RollbackToolLog(tool, result, fromBuild, toBuild))
    }
}
