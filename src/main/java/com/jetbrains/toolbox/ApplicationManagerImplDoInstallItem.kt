package com.jetbrains.toolbox

// Tells a handler that an application has been installed.
internal class ApplicationManagerImplDoInstallItem(
    private val installedItem: LocalFeedItem,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {

    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationInstalled(installedItem, progress)
    }
}
