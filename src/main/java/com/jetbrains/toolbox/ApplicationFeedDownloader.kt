/*
 * Walks the feed locations breadth first, downloads each feed once per call and follows the feeds
 * it includes. It then merges the items, services, patches and properties of all feeds in the
 * order they were visited. Each parsed feed is kept in a map by URL together with its
 * Last-Modified value. That value serves conditional requests, and the kept feed is returned
 * whenever a later download fails or is not allowed. The status is set successful at the start and
 * cleared by failures that count. The HTTP session travels in the coroutine context, where
 * downloadFeed reads it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.download.getToken
import com.jetbrains.toolbox.manager.StorageManager
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Downloads the application feeds and the feeds they include. A feed that did not change since the
 * last download (HTTP 304) is taken from memory; a feed that can't be had leaves the download unsuccessful.
 */
class ApplicationFeedDownloader(
    private val accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val storageManager: StorageManager,
) {
    private val myCache = ConcurrentHashMap<String, ParsedFeed>()

    suspend fun download(locations: List<FeedLocation>, status: FeedDownloadStatus): ApplicationFeedDownloaderResult {
        val progress = progressManager.createProgress("Checking for updates", ActionProgress.ProgressType.HIDDEN)
        try {
            return withContext(downloadManager.createSession() + Dispatchers.IO) {
                status.successful = true
                val parsed = mutableListOf<ParsedApplicationFeedJSON>()
                val visited = mutableSetOf<String>()
                val queue = ArrayDeque(locations)
                while (queue.isNotEmpty()) {
                    val location = queue.removeFirst()
                    // Repeats and include cycles are skipped by URL. For A including B and C, with
                    // B also listed, the order is A, B, C. A null feed adds nothing, and its
                    // includes are not followed.
                    if (!visited.add(location.url)) continue
                    val feed = downloadFeed(location, status) ?: continue
                    parsed += feed
                    queue.addAll(feed.includedFeeds)
                }
                ApplicationFeedDownloaderResult(
                    parsed.flatMap { it.feedItems },
                    parsed.flatMap { it.services },
                    parsed.flatMap { it.patches },
                    parsed.fold(FeedProperties()) { acc, it -> acc + it.properties },
                )
            }
        } finally {
            progress.close()
        }
    }

    private suspend fun downloadFeed(location: FeedLocation, status: FeedDownloadStatus): ParsedApplicationFeedJSON? {
        val url = location.url
        val cached = myCache[url]
        // Without a token, the kept copy is returned, or null if there is none. Missing access
        // counts as a failure only for a feed that is neither a preview nor allowed to skip.
        val authorization = location.authenticator?.let { authenticator ->
            authenticator.getToken(accountManager)?.authorizationHeader ?: run {
                Logger.info("No account for the feed $url")
                if (!location.shouldSkipUpdateWhenUnauthorized && !location.isForPreview) status.successful = false
                return cached?.items
            }
        }
        val request = createNewRequest(url, authorization).get().apply {
            // A copy stored without a Last-Modified value leads to an unconditional request.
            if (cached != null && cached.last_modified.isNotEmpty()) header("If-Modified-Since", cached.last_modified)
        }.build()
        val session = kotlin.coroutines.coroutineContext.session
        try {
            session.httpClient.newCall(request).await().use { response ->
                when (val result = response.toDownloadResult()) {
                    is DownloadResult.NotModified -> return cached?.items
                    is DownloadResult.Downloaded -> {
                        val body = response.body ?: throw IOException("Empty feed $url")
                        val feed = body.byteStream().use { applicationFeedJSONLoader.parse(url, it) }
                        myCache[url] = ParsedFeed(url, response.header("Last-Modified") ?: "", feed)
                        return feed
                    }
                    else -> {
                        Logger.warn("Could not download the feed $url: $result")
                        // Being refused the preview feed does not fail the download; the time to
                        // skip until is stored in epoch milliseconds.
                        if (location.isForPreview && (response.code == 401 || response.code == 403)) {
                            // no access to the preview feed: ask again in a day
                            storageManager.storage.update {
                                it.copy(skipUpdatePreviewFeedUntil = Instant.now().plus(PREVIEW_RETRY).toEpochMilli())
                            }
                        } else if (!location.shouldSkipUpdateWhenUnauthorized || response.code !in 401..403) {
                            status.successful = false
                            status.suppressError = status.suppressError || result is DownloadResult.NotConnected
                        }
                        return cached?.items
                    }
                }
            }
        } catch (e: IOException) {
            Logger.warn("Could not download the feed $url: ${e.message}")
            status.successful = false
            status.suppressError = true
            return cached?.items
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.error(e, "Could not read the feed $url")
            status.successful = false
            return cached?.items
        }
    }

    private companion object {
        val PREVIEW_RETRY: Duration = Duration.ofDays(1)
    }
}
