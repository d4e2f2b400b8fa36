/*
 * Keeps a map from channel to running ActionProgress, plus one update-all progress, both as state
 * flows. Each registered progress gets a launched watcher that removes it once it finishes. Every
 * state change of a watched progress recomputes pendingProgress. While
 * waitNoPendingActionsAndLockAll runs its block, a lock flag makes every registration return null.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The actions running on installed applications, one at most per channel, plus at most one
 * "update all" action. An action is registered by `subscribe` and leaves when its progress finishes.
 */
class ApplicationPendingActions(
    private val progressManager: ProgressManager,
) : CoroutineScope {

    /**
     * SupervisorJob keeps one failing watcher from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + loggingCoroutineExceptionHandler

    private val myActions = MutableStateFlow<Map<LocalChannel, ActionProgress>>(emptyMap())
    private val myUpdateAll = MutableStateFlow<ActionProgress?>(null)
    private val myLocked = MutableStateFlow(false)
    /**
     * Serialises the callers of waitNoPendingActionsAndLockAll, so one cannot clear the lock flag
     * while another still relies on it.
     */
    private val myLockAll = Mutex()

    /** The actions by channel, as they change. */
    val state: StateFlow<Map<LocalChannel, ActionProgress>> get() = myActions

    private val myPendingProgress = MutableStateFlow<ProgressData?>(null)

    /** What the running actions add up to, or null when none runs. Changes with every step of every action. */
    val pendingProgress: StateFlow<ProgressData?> get() = myPendingProgress

    fun isUnderProgress(channel: LocalChannel): ActionProgress? = myActions.value[channel]

    fun isUnderProgress(item: LocalFeedItem): ActionProgress? = isUnderProgress(item.channel)

    fun subscribe(item: LocalFeedItem, title: String, type: ActionProgress.ProgressType): ActionProgress? {
        val progress = progressManager.createProgress(title, type, true)
        // On refusal, the progress created here is closed before null is returned.
        return register(item.channel, progress) ?: null.also { progress.close() }
    }

    fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? = register(item.channel, progress)

    fun subscribe(installItem: InstallItem, channel: LocalChannel, progress: ActionProgress): ActionProgress? =
        register(installItem.channel ?: channel, progress)

    /** Registers the overall action of an "update all"; null when one already runs or all is locked. */
    fun subscribeUpdateAll(progress: ActionProgress): ActionProgress? {
        if (myLocked.value) return null
        // compareAndSet lets only one of two concurrent callers in.
        if (!myUpdateAll.compareAndSet(null, progress)) return null
        launch {
            watch(progress)
            myUpdateAll.compareAndSet(progress, null)
            refreshPendingProgress()
        }
        return progress
    }

    /** Waits until no action runs, then runs [block] while no new action may start. */
    suspend fun <T> waitNoPendingActionsAndLockAll(block: suspend () -> T): T = myLockAll.withLock {
        myLocked.value = true
        try {
            // Waits for the map to empty and then for the update-all slot; no new action can start
            // meanwhile because the flag is set.
            myActions.first { it.isEmpty() }
            myUpdateAll.first { it == null }
            block()
        } finally {
            myLocked.value = false
        }
    }

    private fun register(channel: LocalChannel, progress: ActionProgress): ActionProgress? {
        if (myLocked.value) return null
        var added = false
        // The lambda may run more than once under contention, so added is set on every run. A
        // channel whose action has not finished refuses the new one.
        myActions.update {
            // A finished action frees its channel at once, before its watcher takes it out
            added = it[channel]?.state?.value?.isFinished ?: true
            if (added) it + (channel to progress) else it
        }
        if (!added) return null
        launch {
            watch(progress)
            // Removed only if it is still the same instance, so a newer action registered after
            // this one finished stays.
            myActions.update { if (it[channel] === progress) it - channel else it }
            refreshPendingProgress()
        }
        return progress
    }

    private suspend fun watch(progress: ActionProgress) {
        // The predicate runs on every state, refreshing the sum before it returns on the finished
        // one.
        progress.state.first { state ->
            refreshPendingProgress()
            state.isFinished
        }
    }

    private fun refreshPendingProgress() {
        val running = (myActions.value.values + listOfNotNull(myUpdateAll.value))
            .map { it.state.value }
            .filter { !it.isFinished && it.progressType != ActionProgress.ProgressType.HIDDEN }
        // HIDDEN and finished actions are left out, and any non-NORMAL one makes the total
        // INDETERMINATE. Two NORMAL actions at 4 of 10 and 5 of 20 give NORMAL at 9 of 30.
        myPendingProgress.value = if (running.isEmpty()) null else ProgressData(
            if (running.all { it.progressType == ActionProgress.ProgressType.NORMAL }) ActionProgress.ProgressType.NORMAL
            else ActionProgress.ProgressType.INDETERMINATE,
            running.sumOf { it.totalSteps },
            running.sumOf { it.currentStep },
        )
    }
}
