/*
 * Sends every notification to the log: messages at info or error level, and update counts and
 * progress at debug level.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Stand-in for the Windows notifications (tray balloons and the taskbar progress), which need the
 * Windows shell: here they are written to the log, so the Windows path of the program can run.
 */
class NotificationsWindows(private val uiGlobalState: UIGlobalState) : Notifications {
    override suspend fun showInfoMessage(message: String) {
        Logger.info(message)
    }

    override suspend fun showErrorMessage(message: String) {
        Logger.error(message)
    }

    override fun setUpdatesCount(count: Long) {
        // The lambda is evaluated only when debug logging is on.
        Logger.debug { "updates available: $count" }
    }

    override fun setProgress(progress: ProgressData) {
        // This is the only place uiGlobalState is read.
        Logger.debug { "progress ${progress.currentStep}/${progress.totalSteps}, window shown: ${uiGlobalState.isWindowShown}" }
    }
}
