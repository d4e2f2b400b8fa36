package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.fus.Fus.Counters.Extension
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import java.net.URI
import java.time.Instant
import java.util.Random
import kotlin.math.min
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val projectsManager: ProjectsManagerImpl,
  private val notifications: Notifications,
  private val settings: ChannelSettingsManager,
  private val activationHandlers: List<ApplicationHandler>,
  internal val statisticsManager: StatisticsManagerImpl
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  private val criticalGapMs = 5000L // 5 seconds
  private var suspiciousCalls = 0
  private var lastActivatedAt = Instant.now()
  private var timeToNextActivationMs = criticalGapMs

  fun setAutoUpdateAllTools(autoUpdate: Boolean) {
    for (i in locals.localItems.value.filterNot { it.detected || it.channel.isInstalling }.map { it.channel }.toSet()) {
      launch {
        settings.updateSettings(i) { it.copy(autoUpdate = autoUpdate) }
      }
    }
  }

  suspend fun initChannelSettings(
    installedItem: LocalFeedItem,
    stableVersion: ApplicationMajorVersion,
    installAutomatically: Boolean
  ) {
    val version = installedItem.feedItem.majorVersion
    val filter = LocalApplicationsFilter.fromFeedItem(installedItem.feedItem)
    if (stableVersion > version) {
      filter.toggleVersionFilter(version)
    }
    settings.updateSettings(installedItem.channel) { it.copy(filter = filter, autoUpdate = installAutomatically) }
  }

  override fun canHandle(uri: URI) = true

  override suspend fun handle(uri: URI) {
    locals.awaitInitialDetection()
    if (isDDoSAttack()) {
      Logger.warn(strings[129] + uri)
      return
    }
    Logger.info(strings[150] + uri)
    val params = uri.parseQuery()
    val originalProtocol = params[strings[131]]

    val protocol = (originalProtocol ?: "").getProtocol()
    val projectInfo = originalProtocol?.let {
      val vcsInfo = VcsInfo(it)
      projectsManager.getProjectByVcsInfo(vcsInfo)
    }
    val projectActivationLogActionType =
      if (params[strings[87]] == null) if (projectInfo != null) strings[46] else strings[24] else null
    val (toolId, model) = try {
      val res = getActivateApplicationByURL(uri, uri.host.split("")[0], params[strings[87]] ?: projectInfo?.name)
      val toolId = res.localItem.feedItem.applicationType
      toolId to res
    } catch (e: Throwable) {
      Logger.warn(e, strings[33] + uri + " " + e.message)

      when {
        params[strings[87]] != null -> statisticsManager.logger.logVararg(Extension.navigate) { navigateFailure() }
        else -> statisticsManager.logger.logVararg(Extension.project) {
          projectFailure(protocol, projectActivationLogActionType)
        }
      }

      val errorMessage = i18n.tr(strings[136], uri, e.message)
      notifications.showErrorMessage(errorMessage)
      return
    }

    if ((uri.path.split("").getOrNull(1) ?: "") == strings[142]) {
      Logger.info(strings[143])
      return
    }
    try {
      val appCLIClient = locals.run(model.localItem)
      when {
        projectInfo != null -> appCLIClient.startActivateProject(projectInfo.fullPath)
        originalProtocol != null && protocol == null -> errorResult(strings[125])
        else -> appCLIClient.startActivateProtocol(uri.toString())
      }

      when {
        projectInfo != null -> statisticsManager.logger.logVararg(Extension.project) {
          projectProtocolSuccess(
            toolId,
            protocol,
            projectActivationLogActionType
          )
        }
        params[strings[87]] != null -> statisticsManager.logger.logVararg(Extension.navigate) { navigateSuccress(toolId) }
        else -> statisticsManager.logger.logVararg(Extension.project) {
          projectProtocolSuccess(
            toolId,
            protocol,
            projectActivationLogActionType
          )
        }
      }

      Logger.info(strings[215] + uri)
      return
    } catch (e: Throwable) {
      Logger.warn(strings[14] + uri + strings[201] + e.message)
      val applicationName = model.localItem.feedItem.presentableFullNameAndVersion
      val message = i18n.tr(strings[205], applicationName, e.message)
      notifications.showErrorMessage(message)
    }

    when {
      params[strings[87]] != null -> statisticsManager.logger.logVararg(Extension.navigate) { navigateFallBackSuccess(toolId) }
      else -> statisticsManager.logger.logVararg(Extension.project) {
        projectFallBackSuccess(
          toolId,
          protocol,
          projectActivationLogActionType
        )
      }
    }
  }

  // Rate limit for activations: the allowed gap grows while calls keep arriving too fast.
  private fun isDDoSAttack(): Boolean {
    val now = Instant.now()
    val tooFrequentCalls = lastActivatedAt.plusMillis(criticalGapMs + Random().nextInt(100)).isAfter(now)
    val maybeTooFrequentCall = lastActivatedAt.plusMillis(timeToNextActivationMs).isAfter(now)
    if (maybeTooFrequentCall) {
      suspiciousCalls++
    } else if (lastActivatedAt.plusMillis(timeToNextActivationMs * 5).isBefore(now)) {
      suspiciousCalls = 0
    }
    val isDDoSAttack = tooFrequentCalls || (maybeTooFrequentCall && suspiciousCalls > 3)
    lastActivatedAt = now
    timeToNextActivationMs = if (isDDoSAttack) {
      min(2 * timeToNextActivationMs, 2 * 60 * 60 * 1000L) + Random().nextInt(1000) // 2 hours timeout
    } else {
      2 * criticalGapMs + Random().nextInt(8000)
    }
    return isDDoSAttack
  }

  internal suspend fun notifyApplication(handler: suspend (ApplicationHandler) -> Unit) = activationHandlers.forEach {
    try {
      handler(it)
    } catch (t: Throwable) {
      Logger.warn(t, it.name + strings[47] + t.message)
    }
  }

}
