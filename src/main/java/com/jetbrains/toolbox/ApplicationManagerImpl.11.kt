package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

internal class ApplicationManagerImpl(
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val settings: ChannelSettingsManager,
    internal val settingsManager: SettingsManagerImpl,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
    internal val _state: MutableStateFlow<ModelJson>
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

companion object {
    private var handlerArray: Array<ApplicationHandler>? = null
    private val messages = emptyArray<String>()
}

    // Serializes reordering so that model and ordering settings are updated together
    private var myReorderLock = Mutex()

    /**
     * Holds the lock across both updates so a concurrent reorder cannot leave the model order and
     * the saved ordering out of step.
     */
    override suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String) {
        myReorderLock.withLock {
            // Rebuilds the local list in toolKeys order. Entries not named in toolKeys are
            // dropped, unmatched keys are skipped, and a repeated key repeats its entry.
            _state.update { json ->
                json.copy(local = toolKeys.mapNotNull { channel ->
                    json.local.firstOrNull { entry ->
                        entry.feedItem.applicationType == channel.applicationId &&
                            entry.channelId == channel.channelId
                    }
                })
            }
            // Only the matching key writes the installed ordering; every other key writes the
            // available ordering.
            settingsManager.settings.update { selfSettings ->
                if (key == messages[93]) {
                    selfSettings.copy(ordering = selfSettings.ordering.copy(installed = toolKeys))
                } else {
                    selfSettings.copy(ordering = selfSettings.ordering.copy(available = toolKeys))
                }
            }
        }
    }

    override suspend fun saveChannelSettings(
        applicationType: String,
        channelId: String,
        settingsJson: ChannelSettings
    ) {
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (localEntry == null) {
            notifications.showErrorMessage(messages[66])
            return
        }

        // Handlers are notified only after the save succeeds, so they never see settings that
        // failed to persist.
        try {
            settings.saveChannelSettings(localEntry.localItem, settingsJson)
        } catch (e: Throwable) {
            val message = messages[166] + e.message
            notifications.showErrorMessage(message)
            Logger.info(message)
            return
        }

        Logger.debug(messages[148] + localEntry.rootItem + messages[11] + settingsJson)

        val localItem = localEntry.localItem
        notifyApplication { handler ->
            handler.onChannelSettingsChanged(localItem)
        }
    }

    override suspend fun openUserVmOptionsFile(
        applicationType: String,
        channelId: String,
        osIntegrationManager: OSIntegrationManager
    ) {
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (localEntry == null) {
            notifications.showErrorMessage(messages[66])
            return
        }
        IntelliJSettingsModelSectionProvider.openChannelVmOptionsFile(
            localEntry,
            osIntegrationManager
        )
    }

    suspend fun renameApplication(
        applicationType: String,
        channelId: String,
        customName: String
    ) {
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (localEntry == null) {
            notifications.showErrorMessage(messages[66])
            return
        }
        // Detected and legacy entries are skipped without an error message and without notifying
        // handlers.
        if (localEntry.isDetected() || localEntry.isLegacy()) {
            return
        }
        runCatching {
            settings.updateSettings(localEntry.channel) { channelSettings ->
                channelSettings.customName = customName
            }
        }.getOrElse { throwable ->
            notifications.showErrorMessage(i18n.tr(messages[74]))
            Logger.info(messages[145] + localEntry.rootItem + messages[21] + throwable.message)
            return
        }
        notifyApplication { handler ->
            handler.onApplicationRenamed(localEntry)
        }
    }

    override suspend fun applySettingsModel(
        applicationType: String,
        channelId: String,
        model: ToolSettingsModel
    ) {
        // An unknown entry returns silently here, unlike the other lookups, which show an error.
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
        val localItem = localEntry.localItem
        Logger.info(messages[72] + localItem + messages[11] + model)
        // Each provider is isolated, so one failing section is logged and the rest are still
        // applied.
        settingsModelSectionProviders.forEach { provider ->
            try {
                provider.applyModelSettingsSection(localItem, model)
            } catch (t: Throwable) {
                Logger.error(
                    t,
                    messages[199] + t.message
                )
            }
        }
        // The refresh is scheduled even when some providers failed.
        scheduleApplicationsListRefresh(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
    }

}
