/*
 * Runs refreshes one at a time behind a mutex. Each refresh may download the feeds, then always
 * rescans the local builds and rebuilds the model, in that order. Whether the feeds are downloaded
 * depends on the reason and on the time of the last successful download. The status flow shows
 * IN_PROGRESS only while a download runs. A forced refresh is launched on construction, and
 * scheduled refreshes run in the object's own scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.StorageManager
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Refreshes the application list: rescans the builds on disk, downloads the feeds again and rebuilds
 * the model. The first refresh starts when it is made. Showing the window only rescans the disk unless
 * the feeds are older than [WINDOW_SHOWN_FEED_AGE].
 */
class ApplicationsRefresher(
    private val localApplications: LocalApplications,
    private val remoteApplications: RemoteApplications,
    private val modelUpdater: ModelUpdater,
    private val modelHolder: ApplicationManagerModelHolder,
    private val storageManager: StorageManager,
    private val updateManager: UpdateManager,
    private val notifications: Notifications,
    private val spaceAccountProvider: SpaceAccountProviderImpl,
) : CoroutineScope {

    /**
     * SupervisorJob keeps one failed refresh from cancelling later ones; their errors go to the
     * logging handler.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    private val myCheckingForUpdates = MutableStateFlow(CheckingForUpdatesStatus.IDLE)
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> get() = myCheckingForUpdates

    private val myLock = Mutex()

    /**
     * Starts at the epoch, so the first WINDOW_SHOWN refresh always downloads. It is only updated
     * on success, so after a failure the next window showing tries again.
     */
    @Volatile
    private var myLastFeedRefresh: Instant = Instant.EPOCH

    init {
        launch { refreshApplications(ModelUpdateReason.Force) }
    }

    /** Starts a refresh for [reason] and returns without waiting for it. */
    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        launch { refreshApplications(reason) }
    }

    suspend fun refreshApplications(reason: ModelUpdateReason) = myLock.withLock {
        Logger.info("Refreshing the applications ($reason)")
        val feedAge = Duration.between(myLastFeedRefresh, Instant.now())
        // A channel settings change never downloads. Showing the window downloads only when the
        // last success is over 30 minutes old: after 45 minutes it downloads, after 10 it does
        // not. Every other reason downloads.
        val refreshFeed = when (reason) {
            ModelUpdateReason.CHANNEL_SETTINGS_UPDATED -> false
            ModelUpdateReason.WINDOW_SHOWN -> feedAge > WINDOW_SHOWN_FEED_AGE
            else -> true
        }
        if (refreshFeed) {
            myCheckingForUpdates.value = CheckingForUpdatesStatus.IN_PROGRESS
            try {
                val status = remoteApplications.refresh()
                // Only a user request shows an error, and not when the failure was flagged as
                // suppressed, as with a lost connection.
                if (status.successful) {
                    myLastFeedRefresh = Instant.now()
                } else if (reason == ModelUpdateReason.USER_REQUEST && !status.suppressError) {
                    notifications.showErrorMessage(i18n.tr("Could not check for updates"))
                }
            } finally {
                // Reset in finally, so the status cannot stay IN_PROGRESS when the refresh throws.
                myCheckingForUpdates.value = CheckingForUpdatesStatus.IDLE
            }
        }
        // After the feed: detected tools are recognised by its items
        localApplications.updateLocalFeed()
        modelUpdater.update()
    }

    private companion object {
        val WINDOW_SHOWN_FEED_AGE: Duration = Duration.ofMinutes(30)
    }
}
