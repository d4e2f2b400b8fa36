package com.jetbrains.toolbox

import java.io.File

/**
 * Where downloads go and how they are made.
 */
interface DownloadManager {
    val downloadDirectory: File

    val fileDownloader: FileDownloader

    fun createSession(): DownloadSession

    /** Removes leftover downloads: all of them when [force], else those untouched for a day. */
    suspend fun cleanupDownloadDirectory(force: Boolean)
}
