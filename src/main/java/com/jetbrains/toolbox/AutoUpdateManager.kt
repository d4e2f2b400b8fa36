package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Installs updates without asking: of this program when the update settings allow it, and of every
 * tool whose channel is set to install automatically. Looks again whenever the model, the pending
 * actions or the settings change; a build is tried once per run. [onAutoUpdate] is told after each
 * pass that started any update.
 */
@OptIn(FlowPreview::class)
class AutoUpdateManager(
    private val updateManager: UpdateManager,
    private val settingsManager: SettingsManager,
    private val applicationManager: ApplicationManagerImpl,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val modelHolder: ApplicationManagerModelHolder,
    private val onAutoUpdate: () -> Unit,
) : CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + loggingCoroutineExceptionHandler

    private val myTried = mutableSetOf<Pair<LocalChannel, String>>()
    private var myTriedSelf: String? = null

    init {
        launch {
            combine(modelHolder.model, pendingActions.state, settingsManager.settings, updateManager.status) { _, _, _, _ -> }
                .debounce(CHECK_DELAY_MS)
                .collect { runPass() }
        }
    }

    private suspend fun runPass() {
        var started = false
        val settings = settingsManager.settings.value
        val nextSelf = updateManager.status.value.latestVersion
        if (settings.update.installAutomatically && updateManager.hasUpdate() && nextSelf != myTriedSelf) {
            myTriedSelf = nextSelf
            started = true
            launch { runCatchingLogged("self update") { updateManager.update(true) } }
        }
        for (entry in modelHolder.model.value.localEntries) {
            if (entry.isDetected || !entry.settings.installAutomatically) continue
            val update = entry.getDefaultUpdateItem() ?: continue
            if (pendingActions.isUnderProgress(entry.channel) != null) continue
            if (!myTried.add(entry.channel to update.remoteItem.build)) continue
            started = true
            launch {
                runCatchingLogged("automatic update of ${entry.localItem}") {
                    // The build decided on above, reported as an automatic update
                    val lifetime = pendingActions.subscribe(entry.localItem, "automatic update of ${entry.localItem}", ActionProgress.ProgressType.INDETERMINATE)
                        ?: return@runCatchingLogged
                    applicationManager.updateApplication(entry, update, lifetime, isAutoUpdate = true)
                }
            }
        }
        if (started) onAutoUpdate()
    }

    private suspend fun runCatchingLogged(what: String, block: suspend () -> Unit) {
        val progress = progressManager.createProgress(what, ActionProgress.ProgressType.HIDDEN)
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.error(e, "The $what failed")
        } finally {
            progress.close()
        }
    }

    private companion object {
        const val CHECK_DELAY_MS = 5_000L
    }
}
