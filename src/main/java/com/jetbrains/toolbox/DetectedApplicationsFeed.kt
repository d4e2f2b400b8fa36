package com.jetbrains.toolbox

/**
 * Applications of the feed that were installed on this machine by other means, found by the
 * scanner of the running OS and described from their remote feed items.
 */
class DetectedApplicationsFeed(private val remoteApplications: RemoteApplications) {

    fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> {
        val scanner = when {
            OS.isWindows -> DetectedApplicationsScannerWindows(locals)
            OS.isMac -> DetectedApplicationsScannerMac(locals)
            else -> DetectedApplicationsScannerLinux(locals)
        }
        return scanner.start(remoteApplications.remoteFeed.value.items)
    }
}
