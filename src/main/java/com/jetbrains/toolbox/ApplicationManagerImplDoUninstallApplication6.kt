package com.jetbrains.toolbox

// Tells a handler that an application has been uninstalled.
internal class ApplicationManagerImplDoUninstallApplication6(
    private val local: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {

    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationUninstalled(local)
    }
}
