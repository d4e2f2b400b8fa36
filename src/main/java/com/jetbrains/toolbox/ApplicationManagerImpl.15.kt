package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

internal class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
    private lateinit var settings: ChannelSettingsManager
    internal lateinit var locals: LocalApplications

    private lateinit var activationHandlers: List<ApplicationHandler>

    private lateinit var notifications: Notifications

    private lateinit var localApplicationsActiveHandler: LocalApplicationsActiveHandler

    private suspend fun runCleanUpAction(
        installedItems: List<LocalFeedItem>,
        removableInstallLocation: List<String>,
        parentLifetime: ActionProgress,
    ) {
        locals.cleanUp(installedItems,
            parentLifetime,
            removableInstallLocation.map { File(it) }) { removableItem ->
            notifyApplication(cleanUpNotification(removableItem))
        }
    }

    private suspend fun doUpdateApplication(
        local: ApplicationManagerModelLocalEntry,
        installItem: InstallItem,
        lifetime: ActionProgress,
        isAutoUpdate: Boolean,
        isUpdateAll: Boolean = false,
    ): LocalFeedItem? {
        // Only the start log and the install itself are covered by the failure handling
        val (appLocal, patchStatus) = try {
            logUpdateTool(messages[78],
                lifetime.id,
                local.localItem.applicationType,
                local.rootItem.build,
                installItem.remoteItem.build,
                isUpdateAll = isUpdateAll,
                isAutoUpdate = isAutoUpdate)
            locals.install(installItem,
                local.channel,
                lifetime,
                activationHandlers)
        } catch (e: Throwable) {
            if (!(lifetime.state.value as ProgressState).isCanceled) {
                logUpdateTool(messages[200],
                    lifetime.id,
                    local.localItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    messages[120],
                    isUpdateAll = isUpdateAll,
                    isAutoUpdate = isAutoUpdate)
                Logger.error("${messages[139]}${e.message}")
                if (!isAutoUpdate) notifications.showErrorMessage(e.message!!)
            } else {
                logUpdateTool(messages[165],
                    lifetime.id,
                    local.localItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    messages[158],
                    isUpdateAll = isUpdateAll,
                    isAutoUpdate = isAutoUpdate)
            }
            return null
        }
        Logger.debug("${messages[153]}$installItem${messages[119]}")
        settings.updateSettings(appLocal.channel,
            installSettingsUpdate(installItem))
        notifyApplication(appUpdateNotification(appLocal, local, lifetime))

        localApplicationsActiveHandler.onAppUpdate(appLocal)
        applyPostInstallStep(appLocal, lifetime)

        logUpdateTool(messages[165],
            lifetime.id,
            local.localItem.applicationType,
            local.rootItem.build,
            installItem.remoteItem.build,
            messages[126],
            isUpdateAll,
            isAutoUpdate,
            patchStatus.toString())
        notifications.showInfoMessage(i18n.tr(messages[7],
            installItem.remoteItem.presentableFullNameAndVersion))

        return appLocal
    }

}
