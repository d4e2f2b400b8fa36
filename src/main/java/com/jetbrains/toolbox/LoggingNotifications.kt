/*
 * Sends info and error messages to the tinylog logger and ignores update counts and progress, a
 * Notifications sink with no UI.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingNotifications : Notifications {
    override fun setUpdatesCount(count: Long) {
    }

    override suspend fun showInfoMessage(message: String) {
        Logger.info(message)
    }

    override fun setProgress(progress: ProgressData) {
    }

    override suspend fun showErrorMessage(message: String) {
        Logger.error(message)
    }
}
