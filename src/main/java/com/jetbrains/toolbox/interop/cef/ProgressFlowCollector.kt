/*
 * Receives each ActionProgress from a flow and passes it to a new ProgressErrorHandler, which runs
 * in its own coroutine in uiGlobalState.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import compose.SnackbarManagerImpl
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

class ProgressFlowCollector(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) : FlowCollector<ActionProgress> {
    override suspend fun emit(value: ActionProgress) {
        // Launching instead of calling handle directly lets emit return at once, so the flow can
        // deliver the next progress while earlier ones are still being awaited.
        uiGlobalState.launch {
            ProgressErrorHandler(value, snackbarManager, applicationManager).handle()
        }
    }
}
