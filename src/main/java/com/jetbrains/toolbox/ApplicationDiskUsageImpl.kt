/*
 * Measures the tools directory under the install location and the download directory on the IO
 * dispatcher, then publishes the result as a state flow. cleanupDownloads clears the downloads
 * first and measures afterwards, so the published value reflects the clean-up.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * How much disk the installed tools and the leftover downloads take, for the settings page, and the
 * clean-up of the downloads.
 */
class ApplicationDiskUsageImpl(
    private val downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
) {
    data class DiskUsage(val tools: DirectoryInfo, val downloads: DirectoryInfo)

    private val myUsage = MutableStateFlow<DiskUsage?>(null)

    /** The last measured usage; null until [refresh] ran once. */
    val usage: StateFlow<DiskUsage?> get() = myUsage

    suspend fun refresh(): DiskUsage = withContext(Dispatchers.IO) {
        // The install location is read from the current settings on every call, so a changed
        // location is measured on the next refresh.
        val toolsDir = File(settingsManager.settings.value.getApplicationInstallDirectory(), APPLICATIONS_SUBDIRECTORY)
        DiskUsage(measure(toolsDir), measure(downloadManager.downloadDirectory)).also { myUsage.value = it }
    }

    /** Removes every leftover download and measures again. */
    suspend fun cleanupDownloads(): DiskUsage {
        downloadManager.cleanupDownloadDirectory(true)
        return refresh()
    }

    /**
     * A path that is absent or is a plain file counts as zero bytes rather than failing.
     */
    private fun measure(dir: File): DirectoryInfo =
        if (dir.isDirectory) getDirectoryInfo(dir) else DirectoryInfo(0L)
}
