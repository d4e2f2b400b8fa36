package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.getI18n
import org.tinylog.kotlin.Logger

internal class ApplicationManagerImpl(
    applicationDirsService: ApplicationDirsService,
    args: SystemArgs,
    eventListener: EventListener,
    private val notifications: Notifications,
    localEnvironment: LocalEnvironment,
    private val terminal: Terminal,
    private val service: Service,
    feedbackService: FeedbackService,
    private val remoteEnvironment: RemoteEnvironment,
    userAgent: UserAgent,
    private val settings: Settings,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    private val locals = LocalApplications(applicationDirsService, args.roddFresh, localEnvironment, remoteEnvironment, userAgent, this)

    private val modelHolder = ApplicationManagerModelHolderImpl(
        eventListener,
        feedbackService,
        settings,
        {
            // The model sees only the first element of each local entry.
            locals.getItems().values.map { it.first }
        },
        { applicationType, channelId ->
            toolboxFeedService.findProductFeedChannel(applicationType, channelId)
        },
        {
            logFeedUrlsProgress()
            restartInstalledTools()
        }
    )

    private val pending = ApplicationPendingActions(applicationDirsService)

    val progressManager = ProgressManager(service, settings) { locals.updateLocalFeed() }

    override suspend fun updateApplication(applicationType: String, channelId: String) {
        val progress = progressManager.createProgress(getI18n().tr(TMSG[146]),
            ActionProgress.ProgressType.INDETERMINATE, true
        )
        // `use` closes the progress on every exit, including the early returns below.
        progress.use {
            val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            if (entry == null) {
                notifications.showErrorMessage(TMSG[66])
                return
            }
            Logger.info(TMSG[29] + entry.localItem)
            // Forced lookup, unlike the local path, which takes the default update item.
            val item = entry.getDefaultUpdateItem(force = true)
            if (item == null) {
                notifications.showErrorMessage(getI18n().tr(TMSG[60]))
                return
            }
    
            // A null subscription means nothing was registered for this item, so the update is not
            // started and the user is told.
            val subscribe = pending.subscribe(entry.localItem, progress)
            if (subscribe == null) {
                val presentableFullNameAndVersion = item.remoteItem.presentableFullNameAndVersion
                Logger.error(TMSG[70] + presentableFullNameAndVersion + TMSG[149])
                notifications.showErrorMessage(getI18n().tr(TMSG[127], presentableFullNameAndVersion))
                return
            }
    
            // The item was picked with force, but the update itself runs with force = false.
            updateApplication(entry, item, subscribe, force = false)
        }
    }

    suspend fun updateLocalApplication(applicationType: String, channelId: String) {
        val progress = progressManager.createProgress(getI18n().tr(TMSG[124]),
            ActionProgress.ProgressType.INDETERMINATE, true
        )
        progress.use {
            val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            if (entry == null) {
                notifications.showErrorMessage(TMSG[66])
                return
            }
            Logger.info(TMSG[88] + entry.localItem)
            val item = entry.getDefaultUpdateItem()
            if (item == null) {
                notifications.showErrorMessage(getI18n().tr(TMSG[55]))
                return
            }
    
            // Same rule as the remote path: no subscription, no update.
            val subscribe = pending.subscribe(entry.localItem, progress)
            if (subscribe == null) {
                // Shadows the outer `item` only inside this block; the name in the messages comes
                // from the remote item.
                val item = item.remoteItem
                val presentableFullNameAndVersion = item.presentableFullNameAndVersion
                Logger.error(TMSG[83] + presentableFullNameAndVersion + TMSG[57])
                notifications.showErrorMessage(getI18n().tr(TMSG[160], presentableFullNameAndVersion))
                return
            }
    
            Logger.debug(TMSG[220] + item)
            try {
                val build = entry.rootItem.build
                doUpdateLocalApplication(item, subscribe, build)
            } finally {
                // Runs even when the update throws, so the local feed is refreshed before the
                // pending subscription is released.
                locals.updateLocalFeed()
                subscribe.close()
            }
        }
    }

}
