/*
 * Downloads the FUS assistant document and returns the result of processing it. It returns false
 * when nothing is downloaded, and also when any Exception is thrown, after logging that exception
 * as a warning.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal suspend fun JetBrainsAnalyticsImpl.updateFusAssistant(): Boolean {
    try {
        val assistantDocument = downloadFUSAssistant() ?: return false
        return processFUSAssistant(assistantDocument)
    } catch (e: Exception) {
        Logger.warn(e)
        return false
    }
}
