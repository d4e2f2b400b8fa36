/*
 * Filters the download feed items by the application types that the organization's server returns.
 * filter calls fetchFilter on every use. fetchFilter needs both a solid enterprise config and an
 * active enterprise account; it then requests the filter with that account's token inside a
 * download session and decodes it as JSON. Every failure becomes null, and null leaves the feed
 * unchanged.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Narrows the download feed to the tools that the machine's Toolbox Enterprise organization allows. The list
 * comes from the server ([FILTER_PATH] under its url), with the enterprise account's token. Without an
 * organization, or while the list cannot be had, the feed stays as it is.
 */
class FeedFilterManagerImpl(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
) {
    /** The application types that the organization allows; null means all of them. */
    @Serializable
    private data class FeedFilter(val allowedApplicationTypes: List<String>? = null)

    suspend fun filter(items: List<RemoteFeedItem>): List<RemoteFeedItem> {
        /**
         * A failed fetch or a null list returns items untouched, while an empty list removes them
         * all. With allowed {IDE}, an item of type IDE stays and an item of any other type is
         * dropped.
         */
        val allowed = fetchFilter()?.allowedApplicationTypes?.toSet() ?: return items
        return items.filter { it.applicationType in allowed }
    }

    private suspend fun fetchFilter(): FeedFilter? {
        val config = enterpriseConfigManager.solidConfig.value ?: return null
        val provider = accountManager.enterprise
        val account = provider.activeAccount.value ?: return null
        val url = config.tbeServerUrl + FILTER_PATH
        return try {
            // Each call opens a new session, and the token is fetched inside its context.
            val session = downloadManager.createSession()
            withContext(session) {
                val token = provider.getToken(account.id)
                val (result, body) = session.getAsync(url, MAX_FILTER_SIZE, authorization = token.authorizationHeader)
                // Any result other than Downloaded gives no filter at all, not an empty one.
                if (result !is DownloadResult.Downloaded) {
                    Logger.warn("Cannot read the feed filter from $url: $result")
                    return@withContext null
                }
                json.decodeFromString(FeedFilter.serializer(), body.toString(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Logger.warn(e, "Cannot read the feed filter from $url: ${e.message}")
            null
        }
    }

    private companion object {
        const val FILTER_PATH = "/api/toolbox/feed-filter"
        /**
         * 1024 × 1024 = 1,048,576 bytes, the bound passed to getAsync for the response body.
         */
        const val MAX_FILTER_SIZE = 1024L * 1024L
        /**
         * Unknown keys are ignored and lenient parsing accepts loosely formatted JSON, so extra
         * fields from the server do not break decoding.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
