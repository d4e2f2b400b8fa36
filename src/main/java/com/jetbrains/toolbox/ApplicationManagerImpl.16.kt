package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.fus.Fus.Counters.ToolAction
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

// Manages installing, updating and removing local applications.
class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val notifications: Notifications,
  private val settings: ChannelSettingsManager,
  internal val settingsManager: SettingsManagerImpl,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  internal val statisticsManager: StatisticsManagerImpl,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  companion object {
    private var applicationHandlers: Array<ApplicationHandler>? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var strings: Array<String>
  }

  internal suspend fun doUpdateLocalApplication(
    installItem: InstallItem,
    progress: ActionProgress,
    oldBuild: String,
    isUpdateAll: Boolean = false,
  ): LocalFeedItem? {
    // The local feed is refreshed on every exit path.
    try {
      logUpdateLocalTool(
        strings[79],
        progress.id,
        installItem.remoteItem.applicationType,
        oldBuild,
        installItem.remoteItem.build,
        isUpdateAll
      )
      val newLocal = doInstallItem(installItem, progress)
      val appSettings = LocalApplicationsFilter.fromFeedItem(newLocal.feedItem)
      // A failure while saving channel settings is only logged, so the freshly installed item is
      // still returned.
      try {
        val remoteChannel = newLocal.channel
        settings.updateSettings(remoteChannel) { channelSettings -> channelSettingsUpdate(channelSettings, appSettings) }
        logUpdateLocalTool(
          strings[165],
          progress.id,
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          strings[89]
        )
      } catch (e: Throwable) {
        Logger.error(e, strings[86])
      }
      return newLocal
    } catch (t: Throwable) {
      Logger.error(t, strings[82])
      // We canceled
      if (progress.state.value.isCanceled) {
        logUpdateLocalTool(
          strings[165],
          progress.id,
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          strings[162]
        )
        return null
      }
      logUpdateLocalTool(
        strings[165],
        progress.id,
        installItem.remoteItem.applicationType,
        oldBuild,
        installItem.remoteItem.build,
        isUpdateAll,
        strings[116]
      )
      notifications.showErrorMessage(t.message!!)
      return null
    } finally {
      locals.updateLocalFeed()
    }
  }

private suspend fun doUninstallApplication(local: LocalFeedItem, progress: ActionProgress, updateFromSupersededBuild: Boolean = false) {
    // If this step throws, no handler is told that uninstallation started.
    applyBeforeUninstallStep(local, progress)
    notifyApplication { applicationHandler: ApplicationHandler ->
      applicationHandler.onApplicationUninstallationStarted(local)
    }
    try {
      runUninstallAction(local, progress)
    } catch (cause: Throwable) {
      Logger.warn(cause, strings[169] + local.feedItem.presentableFullNameAndVersion + " " + cause.message)
      // Updates replacing a superseded build record no uninstall event, in either the failure or
      // the success path.
      if (!updateFromSupersededBuild) {
        statisticsManager.logger.logVararg(ToolAction.uninstall) { ToolAction.eventData(local) }
      }
      val errorMessage = cause.message ?: i18n.tr(strings[77], local.feedItem.presentableFullNameAndVersion)
      notifications.showErrorMessage(errorMessage)
      // Rethrowing after the notification skips the ordering cleanup, the uninstall statistics and
      // the completion callbacks below.
      throw IllegalStateException(cause.message ?: (strings[2] + local.feedItem.presentableFullNameAndVersion))
    }

    settingsManager.settings.update {
      val channelSettingsFilter = ApplicationIdAndChannel(local.applicationType, local.channelId)
      // A detected application is removed only from the manual ordering, any other only from the
      // local ordering.
      if (local.isDetected) {
        val ordering = it.ordering
        it.copy(ordering = ordering.copy(manual = ordering.manual.filter { orderingIndex -> orderingIndex != channelSettingsFilter }))
      } else {
        val ordering = it.ordering
        it.copy(ordering = ordering.copy(local = ordering.local.filter { orderingIndex -> orderingIndex != channelSettingsFilter }))
      }
    }
    if (!updateFromSupersededBuild) {
      statisticsManager.logger.logVararg(ToolAction.uninstall) { ToolAction.eventData(local) }
    }
    notifyApplication { applicationHandler: ApplicationHandler ->
      applicationHandler.onApplicationUninstallationCompleted(local)
    }
    // Reached only when the uninstall action succeeded.
    localApplicationsActiveHandler.onAppRemoved(local)
  }

private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress) {
  val channelSettingsAfterInoke = settings.loadChannelSettings(item.channel)
  // Without saved channel settings, an empty map is passed, leaving only the feed item's own
  // post-install steps.
  val postInstallSteps = channelSettingsAfterInoke?.afterInstallStepSettings ?: emptyMap()

  applyAdditionalInstallSteps(
    InstallStage.Install,
    item.feedItem.postInstallSteps,
    postInstallSteps,
    progress,
    item
  )
}
}
