package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.getI18n
import java.io.File
import org.tinylog.kotlin.Logger

// This file holds one section of the ApplicationManagerImpl class: the downgradeApplication flow,
// which creates a progress, finds the local entry, checks for running apps, subscribes to pending
// actions, installs the downgrade and removes the old build, reporting errors on the way.
// Members used here and declared elsewhere in the class:
//   suspend fun notifyApplication(handler: suspend (ApplicationHandler) -> Unit)
//   private suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress)
//   private fun logDowngradeTool(stage: String, id: Int, tool: String, fromBuild: String, toBuild: String, result: String) (result has a default)
//   fun handlerArray(): Array<ApplicationHandler>
//   by name only: skipUpdate
class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  internal val progressManager: ProgressManager,
  internal val pending: ApplicationPendingActions,
  private val activationHandlers: List<ApplicationHandler>,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
  companion object {
    // Message table, filled in by the class initializer.
    private val messages: Array<String>
    private var handlerStore: Array<ApplicationHandler>? = null
  }

  override suspend fun downgradeApplication(applicationType: String, channelId: String) {
    val handlers = handlerArray()
    // `use` closes this progress on every return below, including the early error exits.
    this.progressManager.createProgress(getI18n().tr(messages[36]), ActionProgress.ProgressType.INDETERMINATE, true).use { p ->
      val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
      if (entry == null) {
        this.notifications.showErrorMessage(messages[39])
        return
      }

      val appItem = entry.localItem
      Logger.info(messages[219] + appItem)
      val targetItem = entry.downgradeItem
      // With no downgrade target there is nothing to install, so the flow stops before touching
      // the running check or pending actions.
      if (targetItem == null) {
        notifications.showErrorMessage(getI18n().tr(messages[210]))
        return
      }

      val targetName = targetItem.remoteItem.presentableFullNameAndVersion
      val productName = entry.rootItem.presentableFullNameAndVersion

      // Runs before subscribing, so a failure here leaves no pending action to close.
      try {
        ApplicationUninstallAction.checkRunningApplications(File(appItem.installDir), true)
      } catch (e: Throwable) {
        Logger.warn(messages[96] + appItem + " " + e.message + messages[226])
        this.notifications.showErrorMessage(getI18n().tr(messages[62], productName, e.message))
        logDowngradeTool(messages[116], p.id, entry.applicationType, appItem.build, targetItem.remoteItem.build)
        return
      }

      // A null result means nothing was subscribed; the return skips the `finally` below, which
      // would otherwise close it.
      val item = this.pending.subscribe(appItem, p)
      if (item == null) {
        Logger.error(messages[85] + productName + messages[65] + targetName + messages[230])
        this.notifications.showErrorMessage(getI18n().tr(messages[184], productName, targetName))
        return
      }

      Logger.debug(messages[26] + targetItem)
      logDowngradeTool(messages[79], p.id, entry.applicationType, appItem.build, targetItem.remoteItem.build)
      // The `finally` refreshes the local feed and closes the pending item on every exit from
      // here, including the early returns after a failed install or removal.
      try {
        val trackingId = entry.channel
        val installed: Pair<LocalFeedItem, *>

        try {
          installed = this.locals.install(targetItem, trackingId, item, this.activationHandlers)
        } catch (e: Throwable) {
          // A cancelled install is only logged with its own result; an error message is shown only
          // for real failures.
          if ((item.state.value as ProgressState).isCanceled) {
            logDowngradeTool(
              messages[165],
              p.id,
              entry.applicationType,
              appItem.build,
              targetItem.remoteItem.build,
              messages[162],
            )
          } else {
            Logger.error(e.message!!)
            logDowngradeTool(
              messages[165],
              p.id,
              entry.applicationType,
              appItem.build,
              targetItem.remoteItem.build,
              messages[116],
            )
            notifications.showErrorMessage(e.message!!)
          }

          return
        }

        val installedItem = installed.first
        Logger.debug(messages[96] + targetItem + messages[182])
        this.notifications.showInfoMessage(getI18n().tr(messages[51], targetItem.remoteItem.presentableFullNameAndVersion))

        // The old build is removed only after the target installed. If removal fails, the new
        // build stays, but rollback notifications and `skipUpdate` are skipped.
        try {
          this.removeBuild(appItem, item)
        } catch (e: Throwable) {
          Logger.warn(messages[96] + appItem + messages[186] + e.message)
          this.notifications.showErrorMessage(getI18n().tr(messages[128], e.message))
          logDowngradeTool(
            messages[165],
            p.id,
            entry.applicationType,
            appItem.build,
            targetItem.remoteItem.build,
            messages[116],
          )
          return
        }

        this.localApplicationsActiveHandler.onAppRollback(appItem, installedItem, false)
        logDowngradeTool(
          messages[165],
          p.id,
          entry.applicationType,
          appItem.build,
          targetItem.remoteItem.build,
          messages[89],
        )
        // These handlers get the installed item first and the old one second, the reverse of the
        // `onAppRollback` call above.
        val rollback: suspend (ApplicationHandler) -> Unit = { handler -> handler.onAppRollback(installedItem, appItem, p) }
        this.notifyApplication(rollback)
        this.skipUpdate(entry, appItem.feedItem)
      } finally {
        this.locals.updateLocalFeed()
        item.close()
      }
    }
  }

}
