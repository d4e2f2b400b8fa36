package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val settingsManager: SettingsManagerImpl,
    private val locals: LocalApplications,
    private val settings: ChannelSettingsManager,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    // Updates one application: either in place, or by installing the new item, carrying the channel
    // settings and ordering over and removing the old one. Failures are logged, not rethrown.
    internal suspend fun updateApplication(
        local: ApplicationManagerModelLocalEntry,
        installItem: InstallItem,
        lifetime: ActionProgress,
        isAutoUpdate: Boolean,
        isUpdateAll: Boolean = false
    ) {
        // Declared outside the try so the finally block can tell whether anything was installed.
        var newlyAdded: LocalFeedItem? = null
        try {
            Logger.debug(strings[49] + installItem)
            if (installItem.remoteItem.applicationType != local.applicationType) {

                logUpdateTool(
                    updateScope = strings[79],
                    progressId = lifetime.id,
                    localType = local.localItem.applicationType,
                    remoteType = local.rootItem.build,
                    localVersion = installItem.remoteItem.build,
                    isBatch = isUpdateAll,
                    isAuto = isAutoUpdate
                )

                val oldSettings = settingsManager.settings.value
                // Read before the new item is installed and the old one removed, so the position
                // refers to the ordering as it stood before this update.
                val oldOrdering = oldSettings.getOrderingIndex(local.applicationType, local.channelId)

                // download and install
                newlyAdded = doInstallItem(installItem, lifetime, true)
                // Listeners hear of the update before settings are copied and the old application
                // is removed.
                notifyApplication { handler -> handler.onApplicationUpdated(newlyAdded, local, lifetime) }

                // copy over settings and order from old to new
                val oldChannelSettings = settings.loadChannelSettings(local.channel)
                // With no saved settings for the old channel, the new channel is initialized with
                // MAX and the global auto-update flag instead of copied values.
                if (oldChannelSettings == null) {
                    val allowAutoUpdates =
                        settingsManager.settings.value.tools.updateAllAutomatically
                    initChannelSettings(newlyAdded, ApplicationMajorVersion.Companion.MAX, allowAutoUpdates)
                } else {
                    Logger.info(strings[223])
                    settings.saveChannelSettings(newlyAdded.channel, oldChannelSettings)
                }

                // remove the outdated application
                doUninstallApplication(local.localItem, lifetime, true)

                // update retries the lambda if the state changed concurrently, so it must stay
                // free of side effects.
                settingsManager.settings.update { oldSettings ->
                    val newId = ApplicationIdAndChannel(newlyAdded.applicationType, newlyAdded.channelId)
                    val newLocal = oldSettings.ordering.local.toMutableList()
                    // add(index) accepts 0..size, so the old position is reused while it still
                    // fits and the entry goes to the end otherwise: with 3 entries, index 2
                    // inserts before the last one and index 5 appends.
                    if (newLocal.size >= oldOrdering) newLocal.add(oldOrdering, newId)
                    else newLocal.add(newId)
                    oldSettings.copy(ordering = oldSettings.ordering.copy(local = newLocal.toList()))
                }
                //did we update to version?
                logUpdateTool(
                    updateScope = strings[165],
                    progressId = lifetime.id,
                    localType = installItem.remoteItem.applicationType,
                    remoteType = local.rootItem.build,
                    localVersion = installItem.remoteItem.build,
                    remoteVersion = strings[89],
                    isBatch = isUpdateAll,
                    isAuto = isAutoUpdate
                )
            } else {
                //is it really an update
                newlyAdded = doUpdateApplication(local, installItem, lifetime, isAutoUpdate)
            }
        } catch (e: Throwable) {
            // Only the replace path records an outcome on failure, and cancellation is reported
            // apart from other errors.
            if(installItem.remoteItem.applicationType != local.applicationType) {
                if (!lifetime.state.value.isCanceled) {
                    logUpdateTool(
                        updateScope = strings[165],
                        progressId = lifetime.id,
                        localType = local.localItem.applicationType,
                        remoteType = local.rootItem.build,
                        localVersion = installItem.remoteItem.build,
                        remoteVersion = strings[116],
                        isBatch = isUpdateAll,
                        isAuto = isAutoUpdate
                    )
                } else {
                    logUpdateTool(
                        updateScope = strings[165],
                        progressId = lifetime.id,
                        localType = local.localItem.applicationType,
                        remoteType = local.rootItem.build,
                        localVersion = installItem.remoteItem.build,
                        remoteVersion = strings[162],
                        isBatch = isUpdateAll,
                        isAuto = isAutoUpdate
                    )
                }
            }
        }finally {
            // Runs after success, failure or cancellation. Old versions are purged only when an
            // item was installed or returned by the in-place update.
            locals.updateLocalFeed()
            lifetime.close()
            if(newlyAdded != null) purgeOldVersions(true)
        }
    }

    companion object {
        // Encoded string table, filled in when the class is initialized.
        private lateinit var strings: Array<String>
    }
}
