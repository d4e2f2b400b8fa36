/*
 * Defines an installer for single feed items: isSupportedFeedjetItem checks whether this handler
 * takes an item, and installFeedjetItem suspends while installing it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * Installs feed items that arrive by link (feedjet); the first handler that supports an item gets it.
 */
interface RemoteFeedItemInstallHandler {
    fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean

    suspend fun installFeedjetItem(feedItem: RemoteFeedItem)
}
