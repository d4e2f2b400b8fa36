package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import java.net.URI
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val projectsManager: ProjectsManagerImpl,
    private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
    private val settingsManager: SettingsManagerImpl,
    private val activationHandlers: List<ApplicationHandler>
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    private suspend fun doInstallItem(installItem: InstallItem,
                                      progress: ActionProgress,
                                      updateFromSupersededBuild: Boolean = false): LocalFeedItem {
        Logger.info(messages[69] + installItem.toDebugString())
        if (installItem.channel != null) {
            val applicationType = installItem.remoteItem.applicationType
            val channelId = installItem.channel!!.channelId
            Logger.warn(messages[178] + applicationType + messages[203] + channelId)
        }
        val channel = installItem.channel ?: locals.allocNewChannel(installItem, progress)
        val subscribe = pending.subscribe(installItem, channel, progress)
        if (subscribe == null) {
            errorResult(messages[17] + installItem.remoteItem.presentableFullNameAndVersion + messages[149])
        }
        Logger.debug(messages[49] + installItem)
        if (!updateFromSupersededBuild) {
            settingsManager.settings.update { settings ->
                settings.copy(ordering = settings.ordering.copy(local = settings.ordering.local + channel.toApplicationIdAndChannel()))
            }
        }
        val (actionResult) = try {
            locals.install(installItem, channel, subscribe, activationHandlers)
        } catch (e: Throwable) {
            if (!updateFromSupersededBuild) {
                Logger.info(messages[40])
                // Take the channel added above out of the ordering again
                settingsManager.settings.update { settings ->
                    settings.copy(ordering = settings.ordering.copy(local = settings.ordering.local.filter { it != channel.toApplicationIdAndChannel() }))
                }
            }
            throw e
        }
        Logger.debug(messages[96] + installItem + messages[182])
        if (!updateFromSupersededBuild) {
            notifyApplication { handler: ApplicationHandler ->
                handler.handleInstall(actionResult, progress)
            }
        }
        localApplicationsActiveHandler.onAppInstalled(actionResult)
        applyPostInstallStep(actionResult, progress)
        val presentableFullNameAndVersion = installItem.remoteItem.presentableFullNameAndVersion
        notifications.showInfoMessage(i18n.tra(messages[100], messages[222] to presentableFullNameAndVersion))
        return actionResult
    }

    private fun findActivationItemByHost(
        items: List<ApplicationManagerModelLocalEntry>,
        host: String
    ): ApplicationManagerModelLocalEntry? {
        items.forEach { item ->
            val localItem = item.localItem
            val activation = localItem.feedItem.activation ?: return@forEach
            val hosts = activation.hosts ?: return@forEach
            hosts.forEach { activationHosts ->
                if (host.equals(activationHosts, true)) {
                    if (!localItem.channel.isInstalling()) {
                        return item
                    }
                }
            }
        }
        return null
    }

    fun getActivateApplicationByURL(uri: URI,
                                    matchHost: String,
                                    projectName: String? = null
    ): ApplicationManagerModelLocalEntry {
        val activationMatches = mutableListOf<ApplicationManagerModelLocalEntry>()
        if (projectName != null) {
            val managerModel = modelHolder.model
            val managerProjects = projectsManager.projects

            managerProjects.forEach { project ->
                if (project.name == projectName) {
                    val (applicationId, channelId) = project.defaultOpenItemKey
                    managerModel.value.findLocalEntry(applicationId, channelId)?.also {
                        activationMatches.add(it)
                    }
                }
            }
        }
        activationMatches.addAll(modelHolder.model.value.localEntries)
        val activationTarget = findActivationItemByHost(activationMatches, matchHost) ?: errorResult(messages[64] + matchHost)
        Logger.debug(messages[161] + uri + messages[103] + activationTarget.localItem)
        if (projectName != null) {
            if (activationMatches[0] == activationTarget) {
                return activationTarget
            }
        }
        val items = findDominatingActivationItem(activationMatches, activationTarget.applicationType)
        if (items.isNotEmpty()) {
            val item = items[0]
            Logger.debug(messages[190] + item.localItem)
            return item
        } else {
            return activationTarget
        }
    }

    private suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress) {
        locals.removeBuild(item, progress) {
            notifyApplication { handler: ApplicationHandler ->
                handler.handleBuildRemove(item)
            }
        }
    }

    private suspend fun runUninstallAction(item: LocalFeedItem, progress: ActionProgress) {
        locals.uninstall(item, progress)
    }
}
