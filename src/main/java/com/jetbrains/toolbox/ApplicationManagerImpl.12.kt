package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * Central class that is responsible for application management. Basically it represents data abstraction for the application manger
 * section.
 */
class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
  companion object {
    private val a: Array<String>
  }

  private val locals = LocalApplications()
  internal val historyHolder: LocalApplicationsHistoryHolder
  private val modelHolder: ApplicationManagerModelHolderImpl
  private val notifications: Notifications
  internal val progressManager: ProgressManager
  internal val pending: ApplicationPendingActions
  private val settings: ChannelSettingsManager
  internal val settingsManager = SettingsManagerImpl()
  private val osLinks = OSLinks()
  private val snackbarManager: SnackbarManager

  override suspend fun updateToolsInstallLocation(newInstallLocation: String) {

    val applicationInstallDir = getApplicationInstallDirectory(settingsManager.settings.value)
    val fileToCheck =
        File(applicationInstallDir) / a[155]
    try {
      ApplicationUninstallAction.checkRunningApplications(fileToCheck, true)
      // Reached only when checkRunningApplications does not throw, so the setting changes only
      // after that check passes.
      settingsManager.settings.update { it.setApplicationInstallDirectory(newInstallLocation) }
    } catch (e: Throwable) {
      val result = snackbarManager.showSnackbar(SnackbarInfo.closeIDEs())
      if (result == true) {
        // Retries only when the snackbar result is true; any other result leaves the install
        // location unchanged.
        updateToolsInstallLocation(newInstallLocation)
      }
    }
  }

  override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
    val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        ?.localItem ?: return
    locals.run(item).start(arguments)
  }

  suspend fun bulkUpdateOSLinks() {
    // Old links are removed before the empty check, so an empty local feed ends with no links at
    // all.
    osLinks.cleanupOsLinks()

    val localFeed = locals.localItems.value
    if (localFeed.isEmpty()) {
      return
    }

    // Keeps only items that their channel history reports as active, so inactive items in a
    // channel get no links.
    val activeItemsByChannel = localFeed.mapNotNull { item ->
      if (item == historyHolder.getHistory(item.channel).getActiveItem(localFeed)) item else null
    }

    Logger.info(a[191])

    activeItemsByChannel.forEach { localItem ->
      if (localItem.isDetected() || UpdateManagerImpl.isSelf(localItem.applicationType)) {
        return@forEach
      }

      val progress =
          pending.subscribe(localItem, a[94], ActionProgress.ProgressType.HIDDEN) ?: kotlin.run {
        Logger.error(a[71] + localItem + a[105])
        return@forEach
      }

      Logger.debug(a[189] + localItem.applicationDir)
      // The closing debug message depends on whether the update went through
      var updated = false
      try {
        try {
          notifyApplication { handler -> handler.updateOsLinks(localItem, progress) }
          Logger.debug(a[187] + localItem)
          updated = true
        } catch (e: Throwable) {
          Logger.error(e, a[42] + localItem)
        }
      } finally {
        Logger.debug(if (updated) a[174] else a[207])
        progress.close()
      }
    }

    Logger.info(a[194])
  }

  override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean =
      !UpdateManagerImpl.isSelf(feedItem.applicationType)

  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
    val target = InstallItem(null, feedItem, null)
    val progress = progressManager.createProgress(
        i18n.tr(a[56]),
        ActionProgress.ProgressType.INDETERMINATE,
    )

    try {
      val item = doInstallItem(target, progress)
      initChannelSettings(item, ApplicationMajorVersion.MAX, false)
    } catch (e: Throwable) {
      Logger.error(e.message!!)
      notifications.showErrorMessage(e.message!!)
    } finally {
      // Runs on success and failure alike, so the local feed is refreshed and the progress always
      // closed.
      locals.updateLocalFeed()
      progress.close()
    }
  }
}
