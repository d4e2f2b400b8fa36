/*
 * Keeps the disabled-plugin lists in each installed tool's channel settings in line with the
 * organization's options. The options are cached in pluginOptions. The scheduled task fetches them
 * again and applies them to every local item, while the install and refresh hooks use the cached
 * value and fetch only when nothing is cached. Applying loads a tool's channel settings, skips the
 * save when both lists already match, and otherwise updates and saves them. Any failure while
 * fetching is logged and gives null, which leaves every tool's settings unchanged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.LocalFeedItemsProvider
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Applies the organization's settings for the tools (the plugins it turns off in the IDEs) to the channel
 * settings of the installed tools: when a tool is installed or refreshed, and periodically for all of them.
 * The settings come from the Toolbox Enterprise server ([SETTINGS_PATH] under its url), with the
 * enterprise account's token.
 */
class EnterpriseApplicationHandler(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
    applicationPendingActions: ApplicationPendingActions,
    progressManager: ProgressManager,
    private val channelSettingsManager: ChannelSettingsManagerBase,
    private val localApplications: LocalFeedItemsProvider,
    applicationHistoryStorage: LocalApplicationsHistoryHolder,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    intelliJPluginsProxy: IntelliJPluginsProxy,
) : ApplicationHandler() {
    /**
     * Fixed name of this handler.
     */
    override val name: String
        get() = "enterprise"

    /** The options last read from the server. */
    @Volatile
    private var pluginOptions: EnterpriseSettingsResponse.DisabledPluginOptions? = null

    /**
     * The other constructor parameters are only passed in and are not used in the shown code.
     */
    init {
        backgroundTaskScheduler.schedule {
            // Assigned even when null, so a machine that leaves its organization or loses its
            // account stops using the old options.
            pluginOptions = fetchPluginOptions()
            // Reads the local items once, when the task runs; tools installed later get the
            // options through onApplicationInstalled.
            pluginOptions?.let { options -> localApplications.localItems.value.forEach { apply(it, options) } }
        }
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        currentPluginOptions()?.let { apply(item, it) }
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        currentPluginOptions()?.let { apply(item, it) }
    }

    /**
     * A null fetch is not cached, so the next install or refresh tries again.
     */
    private suspend fun currentPluginOptions(): EnterpriseSettingsResponse.DisabledPluginOptions? =
        pluginOptions ?: fetchPluginOptions().also { pluginOptions = it }

    private suspend fun apply(item: LocalFeedItem, options: EnterpriseSettingsResponse.DisabledPluginOptions) {
        // Tools without channel settings are skipped.
        val settings = channelSettingsManager.loadChannelSettings(item) ?: return
        // Both lists must match exactly, order included as List equality requires, for the write
        // to be skipped; this avoids a save on every periodic run.
        if (settings.enterpriseDisabledPluginIds == options.disabledPluginIds &&
            settings.enterpriseNotDisabledPluginIds == options.notDisabledPluginIds
        ) return
        // The updater changes the loaded settings object in place, and that same object is then
        // saved.
        DisabledPluginsSettingsUpdater(options).invoke(settings)
        channelSettingsManager.saveChannelSettings(item, settings)
    }

    /** The organization's plugin options; null when the machine belongs to no organization or they cannot be had. */
    private suspend fun fetchPluginOptions(): EnterpriseSettingsResponse.DisabledPluginOptions? {
        // No enterprise config means the machine belongs to no organization, so nothing is
        // fetched.
        val config = enterpriseConfigManager.solidConfig.value ?: return null
        val provider = accountManager.enterprise
        // Without an active enterprise account there is no token to send.
        val account = provider.activeAccount.value ?: return null
        return try {
            val session = downloadManager.createSession()
            // The session is used as the coroutine context, so the token lookup and the request
            // run inside it.
            withContext(session) {
                val token = provider.getToken(account.id)
                val url = config.tbeServerUrl + SETTINGS_PATH
                // Answers larger than MAX_SETTINGS_SIZE are not read in full.
                val (result, body) = session.getAsync(url, MAX_SETTINGS_SIZE, authorization = token.authorizationHeader)
                // Any result other than Downloaded is logged with its url and gives null.
                if (result !is DownloadResult.Downloaded) {
                    Logger.warn("Cannot read the organization settings from $url: $result")
                    return@withContext null
                }
                // The body is decoded as UTF-8, and only the plugin options are kept from the
                // answer.
                json.decodeFromString(EnterpriseSettingsResponse.serializer(), body.toString(Charsets.UTF_8))
                    .disabledPluginOptions
            }
        } catch (e: Exception) {
            // Network, token and decoding errors all end here and give null.
            Logger.warn(e, "Cannot read the organization settings: ${e.message}")
            null
        }
    }

    private companion object {
        const val SETTINGS_PATH = "/api/toolbox/settings"
        /**
         * 1024 × 1024 = 1,048,576 bytes.
         */
        const val MAX_SETTINGS_SIZE = 1024L * 1024L
        /**
         * Unknown keys and lenient syntax are accepted, so fields the server adds later do not
         * break decoding.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
