package com.jetbrains.toolbox

/**
 * Notifies the handler that tool [item] was removed.
 *
 * @param item Local tool that was removed.
 */
internal suspend fun ApplicationHandler.removeApplication(item: LocalFeedItem) {
    onApplicationRemoved(item)
}
