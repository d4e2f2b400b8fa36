/*
 * Shows snackbars one at a time. The mutex makes each caller wait until the previous snackbar has
 * closed. The current snackbar is published for the window to draw, and the caller suspends until
 * the window answers or the time runs out.
 */
package compose

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the snackbar that the window shows, one at a time. The window answers through [answer];
 * a snackbar that nobody answers goes away after [SHOW_MILLIS] with no answer (null).
 */
class SnackbarManagerImpl(private val statisticsManager: StatisticsManagerImpl) : SnackbarManager {
    class Shown(val info: SnackbarInfo, internal val result: CompletableDeferred<Boolean>)

    private val lock = Mutex()
    private val _current = MutableStateFlow<Shown?>(null)
    val current: StateFlow<Shown?> = _current.asStateFlow()

    override suspend fun showSnackbar(info: SnackbarInfo): Boolean? = lock.withLock {
        val shown = Shown(info, CompletableDeferred())
        _current.value = shown
        try {
            // Gives the value passed to answer, or null after SHOW_MILLIS; the finally block
            // clears the snackbar from the window even when the caller is cancelled.
            withTimeoutOrNull(SHOW_MILLIS) { shown.result.await() }
        } finally {
            _current.value = null
        }
    }

    fun answer(actionTaken: Boolean) {
        // Answering when no snackbar is shown does nothing, and a second answer to the same
        // snackbar is ignored, since complete only takes the first value.
        _current.value?.result?.complete(actionTaken)
    }

    companion object {
        const val SHOW_MILLIS = 10_000L
    }
}
