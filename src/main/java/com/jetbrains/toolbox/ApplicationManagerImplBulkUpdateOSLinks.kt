package com.jetbrains.toolbox

// Lets a handler refresh the OS links of a local application.
internal class ApplicationManagerImplBulkUpdateOSLinks(
    private val localItem: LocalFeedItem,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationRefresh(localItem, progress)
    }
}
