/*
 * Bundles the four parts of the current feed into one data class with read-only properties. Every
 * part defaults to empty, so an empty feed is just RemoteFeed(). Readers see it only through a
 * state flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ServiceInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * What the feeds offer right now: applications, services, patches and feed properties.
 */
data class RemoteFeed(
    val items: List<RemoteFeedItem> = emptyList(),
    val services: List<ServiceInfo> = emptyList(),
    val patches: List<RemotePatchItem> = emptyList(),
    val properties: FeedProperties = FeedProperties(),
)

/**
 * Read access to the remote feed, as it changes.
 */
interface RemoteApplicationsAccess {
    val remoteFeed: StateFlow<RemoteFeed>
}
