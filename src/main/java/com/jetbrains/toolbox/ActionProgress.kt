/*
 * Tracks one long-running action as a flow of ProgressState snapshots that callers change through
 * small methods and observers collect. Every change goes through MutableStateFlow.update, so
 * concurrent calls each apply to the latest snapshot rather than overwriting one another. close
 * marks the action finished, which ends awaitFinish and any follow loop, and ids come from a
 * counter shared by all progresses.
 */
package com.jetbrains.toolbox

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

/**
 * Snapshot of a progress: what it shows and whether it is cancelled, failed or finished.
 */
@Serializable
data class ProgressState(
    val title: String,
    val description: String = "",
    val progressType: ActionProgress.ProgressType = ActionProgress.ProgressType.INDETERMINATE,
    val totalSteps: Long = 0,
    val currentStep: Long = 0,
    val isCancellable: Boolean = false,
    val isCanceled: Boolean = false,
    val isFinished: Boolean = false,
    val error: String? = null,
) {
    /**
     * Keeps only the bar fields for the launcher entry and drops the text and the flags.
     */
    fun toProgressData() = ProgressData(progressType, totalSteps, currentStep)
}

/**
 * What the OS launcher entry (task bar, dock) shows of the running progress.
 */
data class ProgressData(
    val progressType: ActionProgress.ProgressType,
    val totalSteps: Long,
    val currentStep: Long,
)

/**
 * A long-running action: its state is a flow that the UI and the managers collect.
 * Closing it finishes it.
 */
class ActionProgress(
    val id: Int,
    title: String,
    type: ProgressType,
    isCancellable: Boolean = false,
) : Closeable {

    enum class ProgressType { NORMAL, INDETERMINATE, INFERIOR, HIDDEN }

    private val myState = MutableStateFlow(ProgressState(title, progressType = type, isCancellable = isCancellable))

    val state: StateFlow<ProgressState> get() = myState

    /**
     * Starts a new phase: the step count goes back to zero, while the title, the error and the
     * cancel and finish flags stay as they were.
     */
    fun reset(type: ProgressType, totalSteps: Long, description: String, isCancellable: Boolean = true) {
        myState.update {
            it.copy(progressType = type, totalSteps = totalSteps, currentStep = 0, description = description, isCancellable = isCancellable)
        }
    }

    fun update(description: String, isCancellable: Boolean = true) {
        myState.update { it.copy(description = description, isCancellable = isCancellable) }
    }

    /** Moves the progress on by [steps], never past the total. */
    fun advance(steps: Long) {
        // With a total of 10 at step 8, advance(5) gives 10. With no total (0), the steps grow
        // without a cap.
        myState.update {
            val next = it.currentStep + steps
            it.copy(currentStep = if (it.totalSteps > 0) minOf(next, it.totalSteps) else next)
        }
    }

    fun hide() {
        myState.update { it.copy(progressType = ProgressType.HIDDEN) }
    }

    fun error(message: String) {
        myState.update { it.copy(error = message) }
    }

    fun cancel() {
        // A finished action stays uncancelled, so cancelling after close changes nothing.
        myState.update { if (it.isFinished) it else it.copy(isCanceled = true) }
    }

    override fun close() {
        myState.update { it.copy(isFinished = true) }
    }

    suspend fun awaitFinish() {
        // Returns at once if the action is already finished; otherwise it suspends until close is
        // called.
        myState.first { it.isFinished }
    }

    /** Shows the steps of [other] in this progress until [other] finishes; a cancel of either reaches the other. */
    suspend fun follow(other: ActionProgress) {
        // Stops when either progress finishes. A cancel set here is passed on to other, and one
        // set there is kept here. A non-null error of other replaces ours, while a null one keeps
        // ours.
        other.state.takeWhile { !it.isFinished && !state.value.isFinished }.collect { s ->
            if (state.value.isCanceled && !s.isCanceled) other.cancel()
            myState.update {
                it.copy(
                    description = s.description, totalSteps = s.totalSteps, currentStep = s.currentStep,
                    isCanceled = it.isCanceled || s.isCanceled, error = s.error ?: it.error,
                )
            }
        }
    }

    override fun toString() = "ActionProgress(id=$id, ${state.value})"

    companion object {
        /**
         * Shared by every progress, so ids from nextId are unique within the process and start at
         * 1.
         */
        private val ids = AtomicInteger()

        internal fun nextId() = ids.incrementAndGet()
    }
}
