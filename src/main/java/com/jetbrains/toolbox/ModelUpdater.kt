/*
 * Rebuilds the model from the remote feed whenever any of its four inputs changes, and whenever
 * update is called. Builds run one at a time, and a failed build keeps the previous model.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Rebuilds the application model whenever the local builds, the remote feed or a channel's settings
 * change, and on demand ([update]).
 */
class ModelUpdater(
    private val localApplications: LocalFeedItemsProvider,
    private val remoteApplications: RemoteApplications,
    private val channelSettingsManager: ChannelSettingsManager,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val modelBuilder: ApplicationManagerModelBuilder,
    private val applicationFilters: ApplicationFilters,
) : CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + loggingCoroutineExceptionHandler

    /**
     * Makes calls from the collector and direct calls to update run one after another, never at
     * the same time.
     */
    private val myLock = Mutex()

    init {
        launch {
            // combine waits until every input has emitted. onStart gives the settings flow a first
            // value, so the first build runs without waiting for a settings change.
            combine(
                localApplications.localItems,
                localApplications.detectedItems,
                remoteApplications.remoteFeed,
                channelSettingsManager.channelSettingsUpdated.onStart { emit(Unit) },
            ) { _, _, _, _ -> }.collectLatest { update() }
        }
    }

    suspend fun update() = myLock.withLock {
        try {
            modelHolder.model.value = modelBuilder.build(remoteApplications.remoteFeed.value, applicationFilters)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.error(e, "Could not rebuild the application model")
        }
    }
}
