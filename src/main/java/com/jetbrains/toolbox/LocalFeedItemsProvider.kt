/*
 * Three live views of the local applications, each a StateFlow that readers can collect or read
 * directly.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.flow.StateFlow

/**
 * The applications on this machine: installed by this program, detected on disk, and being installed.
 */
interface LocalFeedItemsProvider {
    val localItems: StateFlow<List<LocalFeedItem>>

    val detectedItems: StateFlow<List<LocalFeedItem>>

    /**
     * Keyed by channel, so each channel has at most one build being installed.
     */
    val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>>
}
