/*
 * Bridges locally installed applications to a local plugins proxy server: each item whose feed
 * names an authenticated plugins repository gets one handler registered on a shared PluginsProxy,
 * under a key built from application type, channel id and build. Entries are created lazily and
 * cached, so the background watcher of local items and resolveLocalPlugins both reach the same
 * entry per key. The port the server reports is written back to settings, and authorization tokens
 * are fetched only when the handler's token function is invoked.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo
import com.jetbrains.toolbox.download.getTokenOrThrow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class IntelliJPluginsProxyImpl(
    private val localApplications: LocalApplications,
    private val accountManager: AccountManager,
    private val settings: SettingsManagerImpl,
    private val downloadManager: DownloadManager,
) : IntelliJPluginsProxy {

    private class ProxyFeedInfoImpl(
        override val localPluginsUrl: String,
        private val context: PluginsProxy.Handler,
        override val feedItem: IntelliJAuthenticatedPluginsRepoInfo
    ) : IntelliJPluginsProxyInfo {
        /**
         * Only the handler context is printed, which keeps the info log line in registerItemOrGet
         * short.
         */
        override fun toString(): String {
            return "{context=$context}"
        }
    }

    /**
     * Starts from the port saved in settings; the callback stores the port it is given, so a later
     * start can reuse it.
     */
    private val httpServer = PluginsProxy(
        settings.settings.value.intellijPluginsPort
    ) { _, port ->
        settings.settings.update { it.copy(intellijPluginsPort = port) }
    }

    /**
     * Guarded by synchronizing on the map itself, since the watcher coroutine and
     * resolveLocalPlugins callers may register concurrently.
     */
    private val itemToPluginsUrl: MutableMap<String, ProxyFeedInfoImpl> = mutableMapOf()

    init {
        // collectLatest abandons work for an older emission once a newer list arrives.
        localApplications.launch {
            // Each change re-reads the current snapshot of local items
            localApplications.localItems.collectLatest { updatePendingHttpServers(localApplications.localItems.value) }
        }
    }

    override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? {
        return registerItemOrGet(item)
    }

    private fun updatePendingHttpServers(localItems: List<LocalFeedItem>) {
        // Items without an authenticated plugins URL are dropped; an empty result returns without
        // registering anything.
        localItems
            .mapNotNull { item ->
                item to (item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return@mapNotNull null)
            }
            .ifEmpty { return }
            .forEach { registerItemOrGet(it.first) }
    }

    private fun registerItemOrGet(item: LocalFeedItem): ProxyFeedInfoImpl? {
        val pluginsInfo = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return null
        // Plain concatenation, e.g. type "A", channel "c1", build "5" gives "Ac15".
        val key = "${item.channel.applicationType}${item.channel.channelId}${item.build}"
        return synchronized(itemToPluginsUrl) {
            // A key is registered with the server only once; later calls return the cached entry.
            itemToPluginsUrl.computeIfAbsent(key) {
                // Yields null when the repository has no auth info; otherwise it blocks the
                // calling thread inside a download session, and failures from getTokenOrThrow
                // propagate to whoever invoked it.
                val getToken = {
                    pluginsInfo.auth?.let { info ->
                        runBlocking {
                            withContext(downloadManager.createSession()) { info.getTokenOrThrow(accountManager).authorizationHeader }
                        }
                    }
                }
                val context = httpServer.registerHandler(key, pluginsInfo.baseUrl, getToken)
                return@computeIfAbsent ProxyFeedInfoImpl(
                    localPluginsUrl = context.makeRelativeUrl(pluginsInfo.pluginsXmlRelativePath),
                    context = context,
                    feedItem = pluginsInfo
                )
            }
        }.also { Logger.info("resolved local plugins: $it") }
    }
}
