/*
 * Downloads the application feeds under a mutex, filters their items through the enterprise feed
 * filter and publishes the result as a state flow. When a download fails and no feed is held yet,
 * the feeds bundled as resources are parsed instead. A failure while a feed is already held leaves
 * that feed unchanged. awaitFirstFeedUpdate lets callers wait until the first refresh has
 * finished, whatever its outcome.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * The remote feed: what the last download of the feed locations gave, after the enterprise feed filter.
 * While no download has worked yet, the feeds bundled with the program (if any) stand in.
 */
class RemoteApplications internal constructor(
    private val feedFilterManager: FeedFilterManagerImpl,
    private val feedLocationProvider: FeedLocationProvider,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val applicationFeedDownloader: ApplicationFeedDownloader,
) : RemoteApplicationsAccess {

    private val myRemoteFeed = MutableStateFlow(RemoteFeed())
    override val remoteFeed: StateFlow<RemoteFeed> get() = myRemoteFeed

    private val myFirstFeedUpdate = CompletableDeferred<Unit>()
    /**
     * Serializes refreshes, so two concurrent calls never interleave their reads and writes of the
     * feed.
     */
    private val myRefreshLock = Mutex()

    /** Waits until the feed was downloaded once, successfully or not. */
    suspend fun awaitFirstFeedUpdate() = myFirstFeedUpdate.await()

    /**
     * Downloads the feeds again. A failed download keeps what the feed held before, unless it held
     * nothing. Returns how the download went.
     */
    suspend fun refresh(): FeedDownloadStatus = myRefreshLock.withLock {
        val status = FeedDownloadStatus()
        try {
            var result = applicationFeedDownloader.download(feedLocationProvider.feeds(), status)
            // Bundled feeds are used only when the download failed, gave no items and no feed is
            // held yet, as on a first run without network. A failed download that still gave some
            // items keeps those items instead.
            if (!status.successful && result.feedItems.isEmpty() && myRemoteFeed.value.items.isEmpty()) {
                result = loadBundledFeeds()
            }
            // A failed download replaces the feed only while it is still empty, so a failure after
            // a good download keeps the earlier feed.
            if (status.successful || myRemoteFeed.value.items.isEmpty()) {
                myRemoteFeed.value = RemoteFeed(
                    feedFilterManager.filter(result.feedItems),
                    result.services,
                    result.patchItems,
                    result.properties,
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation passes through to the caller; the finally block still runs.
            throw e
        } catch (e: Throwable) {
            Logger.error(e, "Could not refresh the remote feed")
            // Any other error becomes an unsuccessful status returned to the caller instead of an
            // exception.
            status.successful = false
        } finally {
            // complete has no effect after the first call, so only the first refresh releases the
            // waiters. This also happens when that refresh fails or is cancelled.
            myFirstFeedUpdate.complete(Unit)
        }
        status
    }

    private fun loadBundledFeeds(): ApplicationFeedDownloaderResult {
        val parsed = feedLocationProvider.feedsFromResources().mapNotNull { name ->
            try {
                // A missing resource gives null from getResourceAsStream and is dropped by
                // mapNotNull. use closes the stream after parsing, even when parsing throws.
                javaClass.classLoader.getResourceAsStream(name)?.use { applicationFeedJSONLoader.parse(name, it) }
            } catch (e: Throwable) {
                Logger.warn(e, "Could not read the bundled feed $name")
                null
            }
        }
        return ApplicationFeedDownloaderResult(
            parsed.flatMap { it.feedItems },
            parsed.flatMap { it.services },
            parsed.flatMap { it.patches },
            parsed.fold(FeedProperties()) { acc, it -> acc + it.properties },
        )
    }
}
