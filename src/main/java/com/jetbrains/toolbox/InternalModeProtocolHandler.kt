/*
 * Applies the settings named in the link's query to the internal settings in one atomic update,
 * then logs and shows the resulting internal settings.
 */
package com.jetbrains.toolbox

import java.net.URI
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * Changes the internal settings by link: `<scheme>://toolbox/internal?useStaging=true&statisticsPeriod=60000`.
 * Only the keys given change; a value that does not parse leaves its setting as it was.
 */
class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
) : ProtocolHandler {

    /**
     * A trailing slash is ignored, so "/internal/" matches too; a URI without a path never
     * matches.
     */
    override fun canHandle(uri: URI): Boolean = uri.path?.trimEnd('/') == INTERNAL_PATH

    override suspend fun handle(uri: URI) {
        val query = uri.parseQuery()
        settingsManager.settings.update { settings ->
            var internal = settings.internal
            // toBooleanStrictOrNull accepts only "true" or "false" exactly, so "yes" or "TRUE"
            // leave the setting unchanged.
            query[USE_STAGING]?.toBooleanStrictOrNull()?.let { internal = internal.copy(useStaging = it) }
            // The period must be a positive number; "0" or "-5" are ignored.
            query[STATISTICS_PERIOD]?.toLongOrNull()?.takeIf { it > 0 }?.let { internal = internal.copy(statisticsPeriod = it) }
            query[INTELLIJ_NOTIFICATIONS]?.toBooleanStrictOrNull()?.let { internal = internal.copy(intelliJNotifications = it) }
            settings.copy(internal = internal)
        }
        // The settings are read after the update, so the message shows them even when the link
        // changed nothing.
        val internal = settingsManager.settings.value.internal
        Logger.info("Internal settings changed by link: $internal")
        notifications.showInfoMessage("Internal settings: $internal")
    }

    private companion object {
        const val INTERNAL_PATH = "/internal"
        const val USE_STAGING = "useStaging"
        const val STATISTICS_PERIOD = "statisticsPeriod"
        const val INTELLIJ_NOTIFICATIONS = "intelliJNotifications"
    }
}
