/*
 * Forwards an update to onApplicationChanged, using the entry's localItem as the actual item
 * alongside the new item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

suspend fun ApplicationHandler.onUpdatedApplication(
    item: LocalFeedItem,
    entry: ApplicationManagerModelLocalEntry,
    progress: ActionProgress
    ) {
    onApplicationChanged(item, entry.localItem, progress)
}
