/*
 * Bundles the remote feed items, service info, patch items and feed properties that one feed
 * download yields.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class ApplicationFeedDownloaderResult(
  val feedItems: List<RemoteFeedItem>,
  val services: List<ServiceInfo>,
  val patchItems: List<RemotePatchItem>,
  val properties: FeedProperties
)
