package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlin.collections.first
import org.tinylog.kotlin.Logger

internal class ApplicationManagerImpl(
  val locals: LocalApplications,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  val pending: ApplicationPendingActions,
  val settingsManager: SettingsManagerImpl,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  override suspend fun rollbackApplication(applicationType: String, channelId: String) {
    val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    if (localEntry == null) {
      notifications.showErrorMessage(strings[66])
      return
    }

    val installedItems = localEntry.installedItems
    Logger.info(strings[95] + localEntry.localItem)

    val localItem = localEntry.localItem
    val rollbackToInstallItem = localEntry.instantRollbackItem

    // Rollback needs at least channelHistory installed builds plus an instant rollback target.
    // With channelHistory 2 and one installed build, it is refused.
    if (installedItems.size < settingsManager.settings.value.channelHistory || rollbackToInstallItem == null) {
      Logger.error(strings[156])
      notifications.showErrorMessage(strings[217])
      return
    }

    val appName = localItem.feedItem.presentableFullNameAndVersion

    try {
      // This runs before any progress is subscribed, so an early return leaves nothing pending to
      // close or refresh.
      ApplicationUninstallAction.checkRunningApplications(File(localItem.installDir), true)
    } catch (e: Throwable) {
      Logger.warn(strings[96] + localItem + " " + e.message + strings[52])
      val errorMsg = i18n.tr(strings[101],
        appName,
        e.message
      )
      notifications.showErrorMessage(errorMsg)
      logRollbackTool(
        localEntry.applicationType,
        localItem.build,
        rollbackToInstallItem.build,
        strings[116]
      )
      return
    }

    // A null subscription aborts before anything is removed. There is no progress to close here.
    val progress = pending.subscribe(
      localItem, i18n.tr(strings[35]),
      ActionProgress.ProgressType.INDETERMINATE
    ) ?: run {
      Logger.error(strings[175] + appName + strings[149] + installedItems.first())
      val errMsg = i18n.tr(strings[192], appName)
      notifications.showErrorMessage(errMsg)
      logRollbackTool(
        localEntry.applicationType,
        localItem.build,
        rollbackToInstallItem.build,
        strings[116]
      )
      return
    }

    // The local feed is refreshed and the progress closed on every exit from here on
    try {
      // A failure in removal or in the handler is reported and returns, but the outer finally
      // still refreshes the local feed and closes the progress.
      try {
        removeBuild(localItem, progress)
        Logger.debug(strings[96] + localItem + strings[37])

        localApplicationsActiveHandler.onAppRollback(
          localItem, rollbackToInstallItem
        )
      } catch (e: Throwable) {
        Logger.warn(strings[96] + localItem + strings[50] + e.message)
        val errMsg = i18n.tr(strings[102], e.message)
        notifications.showErrorMessage(errMsg)
        logRollbackTool(
          localEntry.applicationType,
          localItem.build,
          rollbackToInstallItem.build,
          strings[116]
        )
        return
      }

      localApplicationsActiveHandler.onAppRollback(
        localItem, rollbackToInstallItem
      )

      notifyApplication { handler ->
        handler.onRollback(
          rollbackToInstallItem,
          localItem, progress
        )
      }

      // Skips the removed build's feed item, which is passed in as the update to skip.
      skipUpdate(localEntry, localItem.feedItem)

      logRollbackTool(
        localEntry.applicationType,
        localItem.build,
        rollbackToInstallItem.build,
        strings[89]
      )
    } finally {
      locals.updateLocalFeed()
      progress.close()
    }
  }


  override suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) {
    val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    if (localEntry == null) {
      notifications.showErrorMessage(strings[66])
      return
    }

    // With no default update item there is nothing to skip, so this returns without a
    // notification.
    val defaultItem = localEntry.getDefaultUpdateItem()
      ?: return

    skipUpdate(localEntry, defaultItem.remoteItem)
  }

}
