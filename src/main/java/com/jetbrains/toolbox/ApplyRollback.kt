package com.jetbrains.toolbox

/**
 * Notifies the handler that a rollback changed [actualItem].
 *
 * @param prevActual Previous local tool.
 * @param actualItem Selected local tool.
 * @param lifetime Progress of the rollback action.
 */
internal suspend fun ApplicationHandler.applyRollback(prevActual: LocalFeedItem, actualItem: LocalFeedItem, lifetime: ActionProgress) {
    onApplicationChanged(prevActual, actualItem, lifetime)
}
