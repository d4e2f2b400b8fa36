/*
 * Holds the uninstalled local item and passes it to whichever handler the function object is
 * invoked with.
 */
package com.jetbrains.toolbox

// Tells a handler that an application has been uninstalled.
internal class ApplicationManagerImplNotifyUninstalled(
    private val local: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {

    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationUninstalled(local)
    }
}
