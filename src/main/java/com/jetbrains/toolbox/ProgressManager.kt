/*
 * Creates each ActionProgress with a fresh id and emits it on a shared flow, which subscribers
 * collect to learn of new progresses.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Creates every [ActionProgress] of the application and announces each new one on [progresses].
 */
class ProgressManager {

    /**
     * tryEmit never suspends here. A full buffer drops the oldest pending progress, and with no
     * replay a subscriber that starts late misses the progresses emitted before it.
     */
    private val myProgresses = MutableSharedFlow<ActionProgress>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val progresses: SharedFlow<ActionProgress> get() = myProgresses

    fun createProgress(title: String, type: ActionProgress.ProgressType, isCancellable: Boolean = false): ActionProgress =
        ActionProgress(ActionProgress.nextId(), title, type, isCancellable).also { myProgresses.tryEmit(it) }
}
