/*
 * Resolves the JetBrains Account OAuth base url. A non-blank accountServerUrl setting wins without
 * any download; otherwise the config document is fetched and its oauthUrl field used, and failing
 * that the fallback urls apply.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * Where the JetBrains Account OAuth server is. Its urls are published in a config document
 * ([JBAConstants.JBA_CONFIG_URL]); until that is read, or when it cannot be read, the fallback urls are used.
 * The internal setting `accountServerUrl` replaces both (a test server, for instance).
 */
class JetBrainsAccountConfig(
    private val progressManager: ProgressManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
) {
    val oAuthClientId: String
        get() = JBAConstants.JBA_OAUTH_CLIENT_ID

    /**
     * Blank counts as unset, so a setting of only spaces leaves the normal urls in use.
     */
    private val overriddenUrl: String?
        get() = settingsManager.settings.value.internal.accountServerUrl?.takeIf { it.isNotBlank() }

    val fallbackUrls: JBAAuthUrls
        get() = JBAAuthUrls(overriddenUrl ?: JBAConstants.JBA_OAUTH_FALLBACK_URL)

    /** Reads the OAuth base url from the config document (field [OAUTH_URL_FIELD]). */
    suspend fun fetchOAuthUrls(): JBAAuthUrls {
        overriddenUrl?.let { return JBAAuthUrls(it) }
        // The download is capped at MAX_CONFIG_SIZE, 1024 * 1024 = 1048576 bytes.
        val (result, body) = downloadManager.createSession().getAsync(JBAConstants.JBA_CONFIG_URL, MAX_CONFIG_SIZE)
        if (result !is DownloadResult.Downloaded) {
            Logger.warn("Cannot read the account config: $result")
            return fallbackUrls
        }
        // Only a failed download or a missing oauthUrl falls back; a body that does not parse as a
        // JSON object throws out of this method.
        val config = json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject
        // Any primitive is accepted, so a number here would be taken as its text.
        val oauthUrl = (config[OAUTH_URL_FIELD] as? JsonPrimitive)?.content ?: return fallbackUrls
        return JBAAuthUrls(oauthUrl)
    }

    private companion object {
        const val MAX_CONFIG_SIZE = 1024L * 1024L
        const val OAUTH_URL_FIELD = "oauthUrl"
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
