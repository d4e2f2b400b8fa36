/*
 * Publishes window requests on a replaying shared flow and keeps a volatile shown flag that the UI
 * sets.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.coroutines.CoroutineContext

/**
 * State of the window shared by the UI and the services: whether it is shown, and the requests
 * (show, hide) that the window's event watcher carries out.
 */
class UIGlobalState : CoroutineScope {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of this scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    // The last request is kept for the window's event watcher, which starts listening after the first showWindow.
    private val _events = MutableSharedFlow<UIEvent>(replay = 1, extraBufferCapacity = 16)
    val events: SharedFlow<UIEvent> = _events.asSharedFlow()

    @Volatile
    var windowShown = false

    val isWindowShown: Boolean
        get() = windowShown

    /**
     * tryEmit never suspends, so this works outside coroutines, and the replay slot keeps the
     * request for a watcher that subscribes later.
     */
    fun showWindow() {
        _events.tryEmit(UIEvent.showWindow)
    }

    fun hideAndDisposeWindow() {
        _events.tryEmit(UIEvent.hideAndDisposeWindow)
    }
}
