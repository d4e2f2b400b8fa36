/*
 * Holds one application feed's parsed contents as an immutable value: generation time, included
 * feed locations, items, services, patches and properties.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

/**
 * Being a data class, equality and copy() cover all six fields.
 */
data class ParsedApplicationFeedJSON(val feedGenerationTime:String, val includedFeeds:List<FeedLocation>,
                                     val feedItems:List<RemoteFeedItem>,
                                     val services:List<ServiceInfo>,
                                     val patches:List<RemotePatchItem>,
                                     val properties:FeedProperties)
