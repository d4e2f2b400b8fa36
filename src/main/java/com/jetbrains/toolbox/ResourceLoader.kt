package com.jetbrains.toolbox

/** Remote resources of the window (such as the tools' icons); the plain window loads none. */
class ResourceLoader(private val downloadManager: DownloadManager, private val progressManager: ProgressManager)
