package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    internal val historyHolder: LocalApplicationsHistoryHolder,
    private val notifications: Notifications,
    internal val pending: ApplicationPendingActions,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    companion object {
        /**
         * Must be assigned before any method here runs, or reading it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var messages: Array<String>

        @JvmStatic
        var registeredHandlers: Array<ApplicationHandler>? = null
    }

    /**
     * Uninstalls the local application matching the given type and channel. Falls back to detected
     * items when no local item matches and reports an error when nothing matches at all.
     */
    override suspend fun uninstallApplication(applicationType: String, channelId: String) {
        val handlers = registeredHandlers
        val item = locals.localItems.value.filter {
            it.applicationType == applicationType && it.channelId == channelId
        }.let {
            // without registered handlers only the first match is considered
            if (handlers == null) it.take(1) else it
        }.let {
            // With no local match, the first detected item is used instead. If none exists either,
            // the user sees an error and the function returns normally rather than throwing.
            if (it.isEmpty()) locals.detectedItems.value.firstOrNull { item ->
                item.applicationType == applicationType && item.channelId == channelId
            } ?: run {
                notifications.showErrorMessage(messages[66])
                return
            }
            else historyHolder.getHistory(it.first().channel).getActiveItem(it)
        }

        Logger.info(messages[44] + item)

        val progress = pending.subscribe(item, i18n.tr(messages[5]), ActionProgress.ProgressType.INDETERMINATE)

        // A null progress stops the uninstall before any work starts. The reason is logged, shown
        // to the user and then thrown.
        if (progress == null) {
            val reason = i18n.tr(messages[43], item.feedItem.presentableFullNameAndVersion)
            Logger.error(reason)
            notifications.showErrorMessage(reason)
            throw UninstallFailedException(messages[225])
        }

        // Both outcomes refresh the local feed and close the progress. On failure only the message
        // is rethrown, not the original cause.
        try {
            doUninstallApplication(item = item, progress = progress)
        } catch (e: Throwable) {
            val message = e.message ?: messages[170]
            locals.updateLocalFeed()
            progress.close()
            throw UninstallFailedException(message)
        }
        locals.updateLocalFeed()
        progress.close()
    }

}
