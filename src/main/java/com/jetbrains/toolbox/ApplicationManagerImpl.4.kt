package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val progressManager: ProgressManager,
    private val settingsManager: SettingsManagerImpl,
    private val storageManager: StorageManagerImpl,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    companion object {
        private var applicationHandlers: Array<ApplicationHandler>? = null

        private lateinit var messages: Array<String>
    }

    private val emitAskToAcceptLicenseAgreement = Signal<ToolAndItem>(ToolAndItem::class)

    // Creates a progress, finds the remote entry and install item, asks for a license when
    // needed, installs the item, and reports the outcome as a Result.
    override suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem> = progressManager.createProgress(
        i18n.tr(messages[122]), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
        val entry = modelHolder.model.value.findRemoteEntry(applicationType)

        if (entry == null) {
            notifications.showErrorMessage(messages[66])
            return@use Result.failure(IllegalStateException(messages[66]))
        }

        val item = entry.findInstallItem(null, applicationType, build)

        if (item == null) {
            val err = i18n.tr(messages[16])
            notifications.showErrorMessage(err)
            val errMsg = messages[181] + applicationType + " " + build
            Logger.error(errMsg)
            return@use Result.failure(IllegalStateException(errMsg))
        }

        val licenseAgreement = item.remoteItem.licenseAgreement
        // Only a required agreement blocks the install, and acceptance is looked up by its full
        // HTML text.
        if (licenseAgreement?.required == true && !storageManager.isLicenseAgreementAccepted(
                licenseAgreement.fullHtml
            )
        ) {
            // Nothing is installed; the emitted pair lets a listener ask for acceptance, and the
            // call fails.
            emitAskToAcceptLicenseAgreement.invoke(ToolAndItem(entry.toJSON(), item.remoteItem))
            return@use Result.failure(IllegalStateException(messages[28]))
        }
        this.logInstallTool(
            stage = messages[79], id = progress.id,
            tool = item.remoteItem.applicationType,
            build = item.remoteItem.build)

        try {
            val installedItem = doInstallItem(item, progress)

            val stableVersion = entry.rootItem.majorVersion

            val settings = settingsManager.settings.value

            initChannelSettings(installedItem, stableVersion, settings.tools.updateAllAutomatically)

            this.logInstallTool(
                stage = messages[165], id = progress.id,
                tool = item.remoteItem.applicationType,
                build = item.remoteItem.build,
                result = messages[89])
            (this as CoroutineScope).launch {
                onApplicationInstalled(entry)
            }
            Result.success(installedItem)
        } catch (throwable: Throwable) {
            // Falls back to a translated text when the throwable has no message.
            val msg = throwable.message ?: i18n.tr(messages[121])
            Logger.error(throwable, msg)
            // A cancelled progress is logged with its own result and shows no error notification;
            // any other failure notifies the user.
            if (progress.state.value.isCanceled) {
                this.logInstallTool(
                    stage = messages[165], id = progress.id,
                    tool = item.remoteItem.applicationType,
                    build = item.remoteItem.build,
                    result = messages[162])
            } else {
                this.logInstallTool(
                    stage = messages[165], id = progress.id,
                    tool = item.remoteItem.applicationType,
                    build = item.remoteItem.build,
                    result = messages[116])
                notifications.showErrorMessage(msg)
            }
            Result.failure(throwable)
        } finally {
            // Runs after the try on success, failure and cancellation alike, so the local feed is
            // refreshed whenever an install was attempted; the early returns above skip it.
            locals.updateLocalFeed()
        }
    }
}
