package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.i18n.getI18n
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    executor: Executor,
    private val notifications: Notifications,
    preferences: Preferences,
    telemetryService: Telemetry,
    converter: DthConverter,
    downloaderFactory: Downloader.Factory,
    keychainService: Keychain,
    private var myReorderLock: Mutex = Mutex(),
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    val locals: LocalApplications
    val historyHolder: LocalApplicationsHistoryHolder
    private val modelHolder = ApplicationManagerModelHolderImpl(executor)
    val progressManager: ProgressManager
    val pending = ApplicationPendingActions(executor)
    val settingsManager = SettingsManagerImpl()
    private val settings: ChannelSettingsManager

    override suspend fun purgeOldVersions(scheduled: Boolean) {
        Logger.info(strings[196])
        val type = if (scheduled) ActionProgress.ProgressType.HIDDEN else ActionProgress.ProgressType.INFERIOR
        val progress = progressManager.createProgress(getI18n().tr(strings[80]), type)
        try {
            val itemsByChannel = locals.localItems.value.groupBy { i -> i.channel }
            for ((channel, channelItems) in itemsByChannel) {
                // Detected channels are never purged.
                if (channel.isDetected) continue      // ignore detected
                val maxCount = if (scheduled) {
                    // Scheduled mode: keep the configured number of versions.
                    settingsManager.settings.value.channelHistory
                } else {
                    // A manual purge keeps only the active version of each channel.
                    1
                }
                if (channelItems.size <= maxCount) continue
                val history = historyHolder.getHistory(channel)
                val currentItem = history.getActiveItem(channelItems)
                // The active item's install dir is always preserved, whatever the limit.
                val preservedVersions = mutableListOf(currentItem.installDir)
                // With two versions allowed, the instant-rollback item is kept next to the active
                // one, so a rollback still has a target after cleanup.
                if (maxCount == 2) {
                    history.getInstantRollbackItem(channelItems)?.let { preservedVersions.add(it.installDir) }
                }
                val reason = pending.subscribe(currentItem, getI18n().tr(strings[4]), type)
                if (reason == null) {
                    // no pending action could be started for this item, skip the channel
                    Logger.info(strings[211] + currentItem + strings[81])
                    continue
                }
                launch { progress.follow(reason) }
                // Cleanup failures are logged and not rethrown, so the remaining channels are
                // still purged.
                try {
                    try {
                        runCleanUpAction(channelItems, preservedVersions, reason)
                    } catch (t: Throwable) {
                        Logger.error(t)
                    }
                } finally {
                    locals.updateLocalFeed()
                    reason.close()
                }
            }
        } finally {
            locals.updateLocalFeed()
            progress.close()
        }
    }

    override suspend fun openProject(projectPath: String, item: OpenItem, openItems: List<OpenItem>) {
        val file = File(projectPath)
        if (!file.exists()) {
            Logger.error(strings[6] + projectPath)
            notifications.showErrorMessage(getI18n().tr(strings[30], projectPath))
            return
        }

        val model = modelHolder.model
        // Resolution order is the exact local entry, then the detected item, then a fallback that
        // also clears the project's stored default open item.
        val localItem = model.value.findLocalEntry(item.applicationType, item.channelId)?.localItem
            ?: locals.detectedItems.value.findVsFeedItem(item.applicationType)
            ?: run {
                settingsManager.settings.update { it.setProjectDefaultOpenItem(projectPath, null) }
                val items = findDominatingActivationItem(model.value.localEntries, item.applicationType)
                // With no dominating item, the first installed open item that still has a local
                // entry is used.
                if (items.isEmpty()) {
                    openItems
                        .firstNotNullOfOrNull {
                            if (it.installed) model.value.findLocalEntry(it.applicationType, it.channelId) else null
                        }
                        ?.localItem
                } else {
                    items[0].localItem
                }
            }
            ?: run {
                Logger.error(strings[61] + projectPath)
                notifications.showErrorMessage(
                    getI18n().tr(
                        strings[157],
                        projectPath,
                        item.title
                    )
                )
                // Nothing could be resolved, so the project is not opened.
                return
            }
        Logger.info(strings[91] + projectPath + " " + localItem)
        val action = locals.run(localItem)
        try {
            action.startActivateProject(projectPath)
            Logger.info(strings[134] + projectPath)
        } catch (t: Throwable) {
            Logger.warn(strings[197] + projectPath + strings[198] + t.message)
            notifications.showErrorMessage(
                getI18n().tr(
                    strings[45],
                    localItem.feedItem.presentableFullNameAndVersion,
                    t.message
                )
            )
        }
    }

    override suspend fun reorderSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (item == null) {
            notifications.showErrorMessage(strings[66])
            return
        }
        // The lock serialises reorders so concurrent calls cannot interleave their settings
        // updates.
        myReorderLock.withLock {
            settings.updateSettings(item.channel) {
                // The stored order is replaced by the given paths.
                subitemsPaths
            }
        }
    }

    companion object {
        private val strings: Array<String>
    }

}
