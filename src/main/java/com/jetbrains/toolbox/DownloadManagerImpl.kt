package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Makes download sessions with the user's proxy and certificates, and downloads files into
 * [downloadDirectory] under the application's local data.
 */
class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
) : DownloadManager {

    override val downloadDirectory: File = File(StandardPaths.appLocalDataLocationFile, "download").also { it.mkdirs() }

    override val fileDownloader: FileDownloader = object : FileDownloader {
        override suspend fun getFile(url: String, targetFile: File, exactSize: Long, progress: ActionProgress, authorization: String?): DownloadResult {
            val session = coroutineContext[DownloadSession] ?: createSession()
            return withContext(Dispatchers.IO) { download(session, url, targetFile, exactSize, progress, authorization) }
        }
    }

    override fun createSession(): DownloadSession = DownloadSessionImpl(settingsManager, certificateManager, this)

    override suspend fun cleanupDownloadDirectory(force: Boolean): Unit = withContext(Dispatchers.IO) {
        val threshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        downloadDirectory.listFiles()?.forEach { file ->
            // the HTTP cache of the sessions lives here too: its journal and entries stay
            if (file.name.startsWith("journal") || CACHE_ENTRY.matches(file.name)) return@forEach
            if (force || file.lastModified() < threshold) {
                if (!file.deleteRecursively()) Logger.warn("Could not delete $file")
            }
        }
        Unit
    }

    private suspend fun download(
        session: DownloadSession,
        url: String,
        targetFile: File,
        exactSize: Long,
        progress: ActionProgress,
        authorization: String?,
    ): DownloadResult {
        targetFile.parentFile?.mkdirs()
        // a partial file of an earlier attempt is resumed
        val already = if (targetFile.isFile && exactSize > 0 && targetFile.length() < exactSize) targetFile.length() else 0L
        if (already == 0L) targetFile.delete()
        val request = createNewRequest(url, authorization).get().apply {
            if (already > 0) header("Range", "bytes=$already-")
        }.build()
        val response = try {
            session.httpClient.newCall(request).await()
        } catch (e: IOException) {
            return e.toDownloadResult(url)
        }
        response.use {
            val result = it.toDownloadResult(exactSize)
            if (result !is DownloadResult.Downloaded) {
                // a partial file that the server can't resume from is started over next time
                if (already > 0 && it.code == 416) targetFile.delete()
                return result
            }
            val append = already > 0 && it.code == 206
            if (append) progress.advance(already)
            val body = it.body ?: return DownloadResult.Failed("Empty response for $url")
            try {
                body.byteStream().use { input ->
                    FileOutputStream(targetFile, append).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (progress.state.value.isCanceled) return DownloadResult.Failed("Download of $url was cancelled")
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            progress.advance(read.toLong())
                        }
                    }
                }
            } catch (e: IOException) {
                return e.toDownloadResult(url)
            }
            val size = targetFile.length()
            if (exactSize > 0 && size != exactSize) {
                targetFile.delete()
                return DownloadResult.Failed("Downloaded $size bytes of $url, expected $exactSize")
            }
            return result.copy(file = targetFile, size = size)
        }
    }

    private companion object {
        val CACHE_ENTRY = Regex("[0-9a-f]{32}\\.[01]")
    }
}
