package com.jetbrains.toolbox

import java.io.File

/**
 * Outcome of a request: the data came ([Downloaded]), the server answered that nothing changed
 * ([NotModified]), the server refused ([Failed]) or could not be reached ([NotConnected]).
 */
sealed class DownloadResult {
    /** The request got its answer: the data, or word that it did not change. */
    val isSuccessful: Boolean
        get() = this is Downloaded || this === NotModified

    data class Downloaded(
        val file: File?,
        val sha256: String?,
        val name: String?,
        val contentType: String?,
        val branch: String?,
        val size: Long,
    ) : DownloadResult()

    object NotModified : DownloadResult() {
        override fun toString() = "NotModified"
    }

    data class Failed(val error: String) : DownloadResult()

    data class NotConnected(val error: String) : DownloadResult()
}
