package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

import java.time.Instant

/**
 * Application history for detected applications: no history is tracked
 * and no rollback is offered
 */
object DetectedApplicationHistory : ApplicationHistory {
    override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        // The first item found on disk is the active one
        return feedItemsFromDisk.first()
    }

    override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        // Instant rollback is not supported
        return null
    }

    override fun getRollbackItem(): RemoteFeedItem? {
        // No rollback item is available
        return null
    }

    override fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant) {
        // No-op as history is not tracked
    }
}
