/*
 * Contract for tracking install history per application: entries are recorded per action with a
 * timestamp, and from them the active, rollback and instant-rollback items are chosen.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.time.Instant

interface ApplicationHistory {
    fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem
    fun getRollbackItem(): RemoteFeedItem?
    fun addHistoryEntry(
        item: LocalFeedItem,
        action: HistoryAction,
        timestamp: Instant = Instant.now()
    )

    fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem?
}
