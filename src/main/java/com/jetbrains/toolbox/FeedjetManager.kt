package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * Installs single feed items that arrive by link, after the user agrees to the proposal.
 */
interface FeedjetManager {
    /** Emits the item that a link proposes, for the user to confirm. */
    val proposeInstallItem: Slot<RemoteFeedItem>

    suspend fun installFeedjet(tool: RemoteFeedItem)
}
