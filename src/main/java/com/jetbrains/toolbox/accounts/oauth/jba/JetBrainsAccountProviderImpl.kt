/*
 * Provides JetBrains Account sign-in on top of a generic account provider base. It builds the
 * authorization and token-refresh request settings from OAuth URLs that are refreshed over time,
 * and turns a received OAuth2 token into a JetBrainsAccount by parsing its OIDC id token. It
 * tracks the active account by storing its id in the settings and passing the user id and id token
 * to the IntelliJ preference manager. Logging out the active account clears that IntelliJ id and
 * switches to the first remaining account. All request parameter names and literal values come
 * from a string table that the companion object decodes when the class loads.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.RefreshingValue
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.activeAccountId
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.util.Base64

import kotlin.text.Charsets

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

/**
 * The jbaConfig default is built from the same progress, settings and download managers that are
 * passed in, so callers only supply it to substitute their own configuration.
 */
class JetBrainsAccountProviderImpl(
    private val settingsManager: SettingsManager,
    internal val intellijPreferenceManager: IntellijPreferenceManager,
    private val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    progressManager: ProgressManager,
    private val timeProvider: TimeProvider,
    private val jbaConfig: JetBrainsAccountConfig = JetBrainsAccountConfig(progressManager, settingsManager, downloadManager),
): AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
    strings[7],
    strings[31],
    strings[23],
    JetBrainsAccountSecureToken.serializer(),
    keychain,
    downloadManager,
    osIntegrationManager,
    notifications,
    statisticsManager,
    FusEnums.Account.JBA,
    timeProvider,
    clientProvider
), JetBrainsAccountProvider {
    /**
     * Starts from jbaConfig.fallbackUrls and is refreshed with fetchOAuthUrls, so each read of
     * urls.tokenUrl, authUrl or a redirect URI uses whichever value it holds at that moment.
     */
    private val urls by with<RefreshingValue.Companion, RefreshingValue<JBAAuthUrls>>(RefreshingValue) {
        this@JetBrainsAccountProviderImpl.refreshing(jbaConfig.fallbackUrls) { jbaConfig.fetchOAuthUrls() }
    }

    /**
     * Recomputed whenever the settings or the account list changes; it is null until a match
     * exists and whenever the stored active id is not in the list. Eager sharing in this
     * provider's scope keeps it current even with no collectors.
     */
    override val activeAccount: StateFlow<JetBrainsAccount?> = settingsManager.settings.combine(accounts) { settings, accountList ->
        accountList.find { it.id == settings.activeAccountId }
    }.stateIn(this, SharingStarted.Eagerly, initialValue = null)

    /**
     * Refresh requests are posted form-url-encoded to the current token URL with three parameters;
     * one value is four table entries concatenated with no separator.
     */
    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration = RefreshConfiguration(
        urls.tokenUrl,
        mapOf(
            strings[33] to strings[43],
            strings[34] to sequenceOf(strings[13], strings[35], strings[9], strings[27]).joinToString(""),
            strings[32] to jbaConfig.oAuthClientId
        ),
        null,
        RefreshConfiguration.ContentType.FORM_URL_ENCODED
    )

    override fun updateToken(previousToken: JetBrainsAccountSecureToken, newToken: OAuth2Token): JetBrainsAccountSecureToken =
        previousToken.updateFrom(newToken)

    override fun updateAccountTimestamp(account: JetBrainsAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?): JetBrainsAccount =
        account.copy(lastRefreshedAtSeconds = lastRefreshedAt, refreshExpiresInSeconds = refreshExpiresIn)

    /**
     * The account id prefers the accountId claim and falls back to sub; email also falls back to
     * sub, and userName falls back to empty. add stores the account and token before
     * setActiveAccount publishes it, and cancelLogin then ends the pending login flow.
     */
    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val jbaToken = JetBrainsAccountSecureToken(token)
        val oidcToken = parseOIDCToken(jbaToken)
        val id = oidcToken.accountId ?: oidcToken.sub
        val account = JetBrainsAccount(
            id = id,
            type = "",
            jbaLogin = oidcToken.jbaLogin,
            email = oidcToken.email ?: oidcToken.sub,
            userName = oidcToken.fullName ?: "",
            lastRefreshedAtSeconds = timeProvider.nowInSeconds(),
            refreshExpiresInSeconds = token.refreshExpiresIn
        )

        add(account, jbaToken, authConfig)
        setActiveAccount(account.id, jbaToken)
        cancelLogin()
    }

    /**
     * Unknown ids return silently. Any failure while fetching the token or activating is only
     * logged as a warning, which leaves the previous active account in place.
     */
    suspend fun switchAccount(accountId: String) {
        getAccount(accountId) ?: return
        try {
            setActiveAccount(accountId, getToken(accountId, true))
        } catch (e: Throwable) {
            Logger.warn(strings[1] + e.message)
        }
    }

    /**
     * ideToken is expected to be Base64 of UTF-8 JSON for an OAuth2Response. If decoding or
     * parsing fails, the error is logged, an error notification is shown, the login is cancelled,
     * and false is returned.
     */
    suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        val message = try {
            jsonx.decodeFromString(OAuth2Response.serializer(), Base64.getDecoder().decode(ideToken).toString(Charsets.UTF_8))
        } catch (e: Exception) {
            Logger.error(strings[0], e)
            notifications.showErrorMessage(i18n.tr(strings[41]))
            cancelLogin()
            return false
        }
        // When the base handle returns true, a login counter is recorded with the TOKEN method. A
        // false result is returned as is with no notification, while an exception takes the same
        // error path as a parse failure.
        return kotlin.runCatching {
            handle(message).also { success ->
                if (success) {
                    statisticsManager.logger.log(
                        Fus.Counters.Account.login,
                        FusEnums.Account.JBA,
                        FusEnums.LoginMethod.TOKEN
                    )
                }
            }
        }.getOrElse {
            Logger.error(it, strings[0])
            notifications.showErrorMessage(i18n.tr(strings[41]))
            cancelLogin()
            false
        }
    }


    /**
     * Manual mode selects the manual redirect URI and disables redirects. The auth URL doubles as
     * the logout endpoint, and one parameter value is four table entries joined by another table
     * entry. The returned string is whatever the base initiateLogin produces for this
     * configuration.
     */
    fun initiateLogin(manual: Boolean): String {
        val redirectUrl = if (manual) urls.manualRedirectUri else urls.redirectUri
        val authConfiguration = AuthConfiguration(
            authRequestParameters = mapOf(
                strings[6] to jbaConfig.oAuthClientId,
                strings[11] to strings[36],
                strings[24] to sequenceOf(strings[12], strings[25], strings[45], strings[44]).joinToString(strings[37])
            ),
            tokenRequestParameters = mapOf(
                strings[8] to strings[21],
                strings[32] to jbaConfig.oAuthClientId
            ),
            authEndpoint = urls.authUrl,
            redirectUriTemplate = redirectUrl,
            tokenEndpoint = urls.tokenUrl,
            disableRedirects = manual,
            logoutEndpoint = urls.authUrl
        )
        return initiateLogin(authConfiguration)
    }

    override suspend fun logout(id: String) {
        // Read before the base logout runs, so it reflects whether this account was active at call
        // time.
        val wasActive = settingsManager.settings.value.activeAccountId == id
        super.logout(id)
        // The IntelliJ user id is removed even when no other account remains. Otherwise the first
        // account in the current list becomes active through switchAccount, which may fail
        // quietly.
        if (wasActive) withSession {
            val firstAccount = accounts.value.firstOrNull()
            intellijPreferenceManager.removeIntelliJUserId()
            if (firstAccount != null) {
                // switch to another logged in account
                switchAccount(firstAccount.id)
            }
        }
    }


    /**
     * The whole jbaSettings value is replaced with one that holds only this id. The token is
     * parsed again here because the IntelliJ side needs accountUid rather than the account id used
     * in the settings.
     */
    private fun setActiveAccount(accountId: String, token: JetBrainsAccountSecureToken) {
        settingsManager.settings.update { it.copy(jbaSettings = JetBrainsAccountSettings(accountId)) }
        val oidcToken = parseOIDCToken(token)
        // called after login and when switching to a different account
        intellijPreferenceManager.setIntelliJUserId(oidcToken.accountUid, token.idToken)
    }

    /**
     * Returns null for accounts of any other provider type, so the base class can skip them.
     */
    override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

    companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val strings: Array<String> = decodeStringTable()

        private fun decodeStringTable(): Array<String> {
            // Forty-six slots are filled by two segments in sequence, the second starting at the
            // index the first returns. The unchecked cast relies on every slot being filled.
            val table = arrayOfNulls<String>(46)
            var count = decodeSegment("", 33, 59, table, 0)
            count = decodeSegment("", 10, 103, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // A segment holds length-prefixed chunks; the first chunk's length is passed in.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // Each chunk is decoded into the next slot. After a chunk, the character at pos gives
            // the next chunk's length as its code and is skipped. The function returns the next
            // free index when the data is used up.
            var count = start
            var pos = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return count
                }
                length = data[pos].code
                pos++
            }
        }

        private fun prepare(text: String): CharArray {
            // A chunk shorter than two characters gets one extra XOR on its first character before
            // decode runs, while longer chunks pass through unchanged.
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the segment key combined with a mask that repeats every
            // seven positions. Interning the result lets equal entries share one String instance.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 59
                    2 -> 53
                    3 -> 116
                    4 -> 47
                    5 -> 123
                    else -> 38
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
