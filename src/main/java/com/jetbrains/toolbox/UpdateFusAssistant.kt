package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal suspend fun JetBrainsAnalyticsImpl.updateFusAssistant(): Boolean {
    try {
        val assistantDocument = downloadFUSAssistant() ?: return false
        val newAssistantEnabled = processFUSAssistant(assistantDocument)
        return newAssistantEnabled
    } catch (e: Exception) {
        Logger.warn(e)
        return false
    }
}
