/*
 * A suspending function object bound to one local item, so the same notice can go to each handler.
 */
package com.jetbrains.toolbox

// Tells a handler that an application is about to be uninstalled.
internal class ApplicationManagerImplNotifyBeforeUninstall(
    private val local: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationBeforeUninstall(local)
    }
}
