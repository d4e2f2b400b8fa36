package com.jetbrains.toolbox

/**
 * Force refresh of the channel settings.
 *
 * @param localItem The selected local tool.
 */
internal suspend fun ApplicationHandler.refreshChannelSettings(localItem: LocalFeedItem) {
    onApplicationRefresh(localItem)
}
