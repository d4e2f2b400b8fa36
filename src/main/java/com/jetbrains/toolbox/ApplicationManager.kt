/*
 * Declares the suspending operations on applications that the UI and the protocol handlers call,
 * plus a flow of the update-check status. Channels are named by an application type and a channel
 * id string rather than by an object. Being a CoroutineScope, an implementation also supplies the
 * scope its work runs in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * What the UI and the protocol handlers can ask of the installed and installable applications.
 */
interface ApplicationManager : CoroutineScope {
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>

    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)

    suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?)

    /**
     * The installed item, or the failure, comes back as a Result instead of a thrown exception.
     */
    suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem>

    suspend fun uninstallApplication(applicationType: String, channelId: String)

    suspend fun downgradeApplication(applicationType: String, channelId: String)

    suspend fun rollbackApplication(applicationType: String, channelId: String)

    suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String)

    suspend fun updateApplication(applicationType: String, channelId: String)

    suspend fun updateAllInstalledApplications()

    suspend fun purgeOldVersions(scheduled: Boolean)

    suspend fun openProject(projectPath: String, item: OpenItem, openItems: List<OpenItem>)

    suspend fun reorderSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>)

    suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String)

    suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings)

    /**
     * The OS integration is passed in by the caller rather than held by the implementation.
     */
    suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegrationManager: OSIntegrationManager)

    suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel)

    suspend fun updateToolsInstallLocation(newInstallLocation: String)

    suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>)

    suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
}
