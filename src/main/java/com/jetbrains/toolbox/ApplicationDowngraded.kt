/*
 * Forwards a downgrade to onApplicationChanged, passing both feed items and the progress through
 * unchanged.
 */
package com.jetbrains.toolbox

suspend fun ApplicationHandler.onDowngradedApplication(
    installResult: LocalFeedItem,
    actualItem: LocalFeedItem,
    progress: ActionProgress
    ) {
    onApplicationChanged(installResult, actualItem, progress)
}
