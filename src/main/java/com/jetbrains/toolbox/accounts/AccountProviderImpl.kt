/*
 * Keeps this provider's OAuth accounts: the account list lives in a StateFlow and each account's
 * token is stored as JSON in the keychain, keyed by account id and providerName(). Login starts in
 * initiateLogin, which parks an OAuth2Client in _authClient. The redirect arrives through
 * canHandle and handle(uri), which turns it into a token and passes it to the subclass. getToken
 * and refreshIfNeeded both renew tokens through refreshStoreAndGetToken while holding
 * refreshMutex. That call needs a DownloadSession in the coroutine context, which withSession,
 * launchWithSession and handle(response) supply. Subclasses supply the refresh request, the token
 * merge, the timestamp update and the account cast.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.toOAuthResponse
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus.Counters.Account as FusCountersAccount
import com.jetbrains.toolbox.fus.FusEnums.Account as FusAccount
import com.jetbrains.toolbox.fus.FusEnums.LoginMethod
import com.jetbrains.toolbox.keychain.resetInKeychain
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.getAndUpdateInPlace
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * A is the concrete account type; SAT is the token type kept in the keychain and read and written
 * through tokenSerializer.
 */
abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    override val id: String,
    override val displayName: String,
    private val urlPrefix: String,
    private val tokenSerializer: KSerializer<SAT>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    private val fusAccount: FusAccount,
    private val timeProvider: TimeProvider,
    private val clientProvider: ClientProvider
) : AccountProvider<A, SAT> {
    /**
     * SupervisorJob keeps one failed launched coroutine, such as an event emit or a statistics
     * log, from cancelling the provider scope. The IO dispatcher suits the blocking keychain and
     * network work.
     */
    final override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
    /**
     * Allows one token refresh at a time across getToken and refreshIfNeeded. Mutex is not
     * reentrant, so code running under it must not call getToken again.
     */
    private val refreshMutex = Mutex()

    companion object {
        // Messages and keys are stored encoded and decoded once when the class loads.
        private val STRINGS: Array<String> = decodeStrings()
        // How long a pending login client stays in _authClient before initiateLogin's timer clears
        // it.
        private val LOGIN_ATTEMPT_TTL = 15.minutes

        // Fills all 56 slots from two blocks; the second block starts writing at the index where
        // the first stopped. The unchecked cast relies on every slot being filled.
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(56)
            val count = decodeBlock("", 5, 126, strings, 0)
            decodeBlock("", ' '.code, 38, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Each entry is preceded by a char holding its length; the first length is passed in.
        private fun decodeBlock(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Reads `length` chars, decodes them into the next slot, and then takes the following
            // char as the next entry's length. Example: lengths 5 then 3 use chars 0–4, the length
            // char at 5, and chars 6–8; position 9 reaches the end, so the next free index is
            // returned.
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                target[count++] = decodeChars(key, prepareChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) return count
                length = blob[position].code
                position++
            }
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // One-char entries get an extra XOR before the general pass in decodeChars.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by position, and each char is XORed with
                // key xor mask. Applying the same step twice restores the input. intern lets equal
                // results share one instance.
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 96
                    2 -> 18
                    3 -> 97
                    4 -> 101
                    5 -> 113
                    else -> 86
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Builds the refresh endpoint, parameters, content type and authorization for one account.
     */
    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration
    /**
     * Merges a freshly issued OAuth token into the stored token type.
     */
    protected abstract fun updateToken(previousToken: SAT, newToken: OAuth2Token): SAT
    /**
     * Returns the account carrying a new refresh time and refresh-token lifetime; callers pass 0
     * after a login failure.
     */
    protected abstract fun updateAccountTimestamp(account: A, lastRefreshedAt: Long, refreshExpiresIn: Long?): A

    /**
     * Returns null only when there is no keychain entry. A malformed entry makes decodeFromString
     * throw instead.
     */
    private fun readTokenFromKeychain(accountId: String): SAT? {
        val data = keychain.fetchFromKeychain(accountId, providerName()) ?: return null
        return jsonx.decodeFromString(tokenSerializer, data)
    }

    private fun storeTokenInKeychain(accountId: String, token: SAT) {
        val data = jsonx.encodeToString(tokenSerializer, token)
        keychain.writeToKeychain(accountId, data, providerName())
    }

    private fun removeTokenFromKeychain(accountId: String) {
        keychain.resetInKeychain(accountId, providerName())
    }

    protected abstract suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration)

    private suspend fun fetchRefreshedToken(
        config: RefreshConfiguration,
        refreshToken: String
    ): OAuth2Token {
        // Issuance time, used to turn the relative expires_in into an absolute timestamp.
        val issuedAt = timeProvider.nowInSeconds()
        // The download session comes from the caller's coroutine context.
        val session = coroutineScope { coroutineContext[DownloadSession]!! }
        // Map `+` lets the refresh token replace any value that config.parameters holds under the
        // same key.
        val parameters = config.parameters + mapOf(STRINGS[38] to refreshToken)
        // Transport exceptions become NetworkConnectivityException, so callers can tell a
        // connection problem from a login that must be redone.
        val (result, bodyAsBytes) = try {
            when (config.contentType) {
                RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(
                    config.refreshUrl,
                    parameters,
                    config.authorization
                )

                RefreshConfiguration.ContentType.JSON -> session.post(
                    config.refreshUrl,
                    parameters.toJsonObject()
                )
            }
        } catch (e: Throwable) {
            val message = STRINGS[43] + e.message
            Logger.warn(message, e)
            throw NetworkConnectivityException(message, e)
        }
        val body = bodyAsBytes.toString(Charsets.UTF_8)

        // Only NotConnected counts as a network problem. Failed and any other non-Downloaded
        // result require a new login.
        when (result) {
            is DownloadResult.NotConnected -> throw NetworkConnectivityException(STRINGS[10] + config.refreshUrl + STRINGS[46] + result.error)
            is DownloadResult.Failed -> throw LoginRequiredException(STRINGS[54] + result.error + STRINGS[46] + body)
            is DownloadResult.Downloaded -> {}
            else -> throw LoginRequiredException(STRINGS[13] + result)
        }

        val parsed = try {
            jsonx.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            throw LoginRequiredException(STRINGS[21] + body + STRINGS[50], e)
        }

        // A body holding this key is rejected even though the download itself succeeded.
        if (parsed.containsKey(STRINGS[26])) {
            throw LoginRequiredException(STRINGS[5] + body)
        }

        try {
            val token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), parsed)
            return token.copy(expiresAt = issuedAt + (token.expiresIn ?: 0L))
        } catch (e: Exception) {
            throw LoginRequiredException(STRINGS[55] + body + STRINGS[22], e)
        }

    }


    /**
     * Common pipeline. Caller must hold [refreshMutex]; exceptions propagate.
     */
    private suspend fun refreshStoreAndGetToken(
        account: A,
        current: SAT
    ): SAT {
        Logger.debug(STRINGS[16] + displayName + STRINGS[34] + account.id)

        val refreshToken = current.refreshToken
        // A blank refresh token fails before any request is made.
        if (refreshToken.isBlank()) {
            throw LoginRequiredException(STRINGS[17])
        }

        // The time before the request is recorded as the account's refresh time.
        val requestedAt = timeProvider.nowInSeconds()
        val config = createRefreshConfiguration(account)
        val freshToken = fetchRefreshedToken(config, refreshToken)

        updateAccount(account.id) { updateAccountTimestamp(account, requestedAt, freshToken.refreshExpiresIn) }
        val updatedToken = updateToken(current, freshToken)
        storeTokenInKeychain(account.id, updatedToken)
        return updatedToken

    }

    /**
     * Callers pass a lambda that returns the replacement for the account with this id. logout
     * returns null and treats the result as the removed account.
     */
    protected fun updateAccount(id: String, update: (A?) -> A?): A? =
        _accounts.getAndUpdateInPlace(update) { it?.id == id }


    /**
     * The client of the login in progress, or null when none is pending; handle(response) ignores
     * callbacks while it is null.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)

    @ExperimentalCoroutinesApi
    open val authState = _authClient
        .mapLatest { it?.authConfiguration?.authState }
        .stateIn(this, SharingStarted.Eagerly, null)

    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts: StateFlow<List<A>> = _accounts.asStateFlow()

    private val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent = _authEvent.asSharedFlow()

    protected fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        // The token is stored before the account is published, so anyone reacting to the new
        // account can already read its token in getToken.
        storeTokenInKeychain(account.id, token)
        updateAccount(account.id) { account }
        // Emitted from a launched coroutine because add does not suspend. A shared flow with no
        // replay drops the event if nobody is collecting.
        launch { _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration)) }
    }

    protected suspend fun handle(response: OAuth2Response): Boolean {
        val client = _authClient.value
        if (client == null) {
            Logger.warn(STRINGS[41] + providerName())
            return false
        }
        // Runs the token exchange and the subclass handler with a fresh DownloadSession in
        // context.
        val session = downloadManager.createSession()
        return withContext(session) {
            handle(client.fetchToken(response), client.authConfiguration)
            true
        }
    }

    override suspend fun getToken(id: String): SAT =
        getToken(id, allowStale = false)

    /**
     * Holds the lock for the whole lookup, so a concurrent refresh cannot hand out a token that is
     * being replaced. With allowStale, an expired account or a failed refresh still returns the
     * stored token.
     */
    protected suspend fun getToken(id: String, allowStale: Boolean): SAT =
        refreshMutex.withLock {
            val account = getAccount(id)
                ?: throw LoginRequiredException(STRINGS[3] + id)
            try {
                // With allowStale an expired account only logs a warning.
                if (account.expired) {
                    if (allowStale) {
                        Logger.warn(STRINGS[39] + id + STRINGS[27])
                    } else {
                        throw LoginRequiredException(STRINGS[49] + id + STRINGS[1])
                    }
                }
                val previousToken = readTokenFromKeychain(account.id)
                    ?: throw LoginRequiredException(STRINGS[2] + id)

                // Refreshes when the account says it will expire soon or the token itself is near
                // expiry; otherwise the stored token is returned unchanged.
                if (account.willExpire || previousToken.isExpiredOrAlmostExpired()) {
                    try {
                        refreshStoreAndGetToken(account, previousToken)
                    } catch (e: Exception) {
                        if (!allowStale) throw e
                        Logger.warn(e, STRINGS[6] + id + STRINGS[51])
                        previousToken
                    }
                } else {
                    previousToken
                }
            } catch (e: LoginRequiredException) {
                updateAccount(account.id) { updateAccountTimestamp(account, timeProvider.nowInSeconds(), 0L) }
                Logger.error(STRINGS[18] + displayName + STRINGS[11] + account.id + STRINGS[45] + e.message)
                throw e
            } catch (e: Exception) {
                Logger.error(e, STRINGS[30] + displayName + STRINGS[11] + account.id + STRINGS[46] + e.message)
                throw e
            }
        }

    override suspend fun refreshIfNeeded() {
        // Works on a snapshot of the list and locks per account, so getToken calls can run between
        // refreshes. A missing keychain token raises IllegalStateException, which is only logged
        // and leaves the account unchanged.
        _accounts.value.filter { it.willExpire }.forEach { account ->
            Logger.debug(STRINGS[33] + account.id + STRINGS[20])
            try {
                refreshMutex.withLock {
                    readTokenFromKeychain(account.id)
                        ?.let { current -> refreshStoreAndGetToken(account, current) }
                        ?: error(STRINGS[48] + account.id)
                }
            } catch (e: LoginRequiredException) {
                Logger.error(e)
                updateAccount(account.id) { updateAccountTimestamp(account, timeProvider.nowInSeconds(), 0L) }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    /**
     * Replaces any pending client. In manual mode the browser is not opened, and the returned URL
     * is for the user to open.
     */
    protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val client = clientProvider.createClient(authConfiguration)
        _authClient.value = client
        val url = client.authUrl
        if (!authConfiguration.manual) osIntegrationManager.openUrl(url)

        launch {
            delay(LOGIN_ATTEMPT_TTL)
            // compareAndSet clears only this client. Example: login A at minute 0 and login B at
            // minute 5; A's timer at minute 15 sees B and leaves it in place.
            _authClient.compareAndSet(client, null)
        }
        return url
    }

    override fun cancelLogin() {
        // Any later callback is rejected because no client is pending.
        _authClient.value = null
    }

    override suspend fun logout(id: String) {
        // The keychain entry is cleared even when no account matched, but the logout statistic is
        // logged only if one was removed.
        val removed = updateAccount(id) { null }
        removeTokenFromKeychain(id)
        launch {
            removed?.let {
                statisticsManager.logger.log(
                    counter = FusCountersAccount.logout,
                    accountAuth = fusAccount,
                    type = LoginMethod.URL,
                )
            }
        }
    }

    override open fun canHandle(uri: URI): Boolean {
        // Both the host and the path prefix must match for this provider to claim the URI.
        return uri.host == STRINGS[24] && uri.path.startsWith(urlPrefix)
    }

    override suspend fun handle(uri: URI) {
        // A login is counted only when a pending client actually processed the callback.
        if (handle(uri.toOAuthResponse())) {
            statisticsManager.logger.log(
                counter = FusCountersAccount.login,
                accountAuth = fusAccount,
                type = LoginMethod.URL,
            )
        }
    }


    /**
     * Each block gets its own DownloadSession, which the token refresh path needs.
     */
    open fun launchWithSession(block: suspend CoroutineScope.() -> Unit): Job {
        return launch(downloadManager.createSession(), block = block)
    }

    open suspend fun <T> withSession(block: suspend CoroutineScope.() -> T): T {
        return withContext(downloadManager.createSession(), block)
    }

    /**
     * Accounts of other types are skipped when tryCast returns null; each match is inserted or
     * replaced by its id.
     */
    override open fun tryLoadAccounts(accounts: List<Account>) {
        accounts
            .mapNotNull { tryCast(it) }
            .forEach { updateAccount(it.id) { _ -> it } }
    }

    protected abstract fun tryCast(account: Account): A?

}
