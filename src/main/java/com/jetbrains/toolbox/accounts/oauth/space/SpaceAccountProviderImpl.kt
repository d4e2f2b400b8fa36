/*
 * Manages Space accounts on top of the generic account provider. A login starts by building an
 * AuthConfiguration whose endpoints hang off the chosen instance URL, which also travels as the
 * auth state. When a token comes back, handle reads that state, fetches profile and organization
 * details, stores the account with its token and ends the login. Refresh settings are built per
 * account, and updateOrganizationDetails re-fetches organization data for every stored account at
 * once. All fixed text comes from a string table decoded in the companion object.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.RefreshConfiguration.ContentType
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

import java.util.Base64

import kotlin.text.Charsets

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.tinylog.kotlin.Logger

class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    val downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    private val timeProvider: TimeProvider,
    private val spaceDetailsProvider: SpaceDetailsProvider
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    strings[28],
    strings[34],
    strings[14],
    OAuthSecureToken.serializer(),
    keychain,
    downloadManager,
    osIntegrationManager,
    notifications,
    statisticsManager,
    FusEnums.Account.Space,
    timeProvider,
    clientProvider
), SpaceAccountProvider {

    private val encoder = Base64.getEncoder()
    /**
     * Built once per provider from three table strings, the last two Base64-encoded together; the
     * same value goes into both the refresh and the login configuration.
     */
    private val appAuth: String =
        "${strings[12]}${
            String(
                encoder.encode("${strings[40]}${strings[7]}".toByteArray()),
                Charsets.UTF_8
            )
        }"

    /**
     * The refresh URL is appended to the account's own instance URL, so each account refreshes
     * against its own server, with a form-encoded body.
     */
    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration {
        return RefreshConfiguration(
            refreshUrl = "${account.instanceUrl}${strings[35]}",
            parameters = mapOf(
                strings[32] to strings[21],
                strings[8] to strings[40]
            ),
            authorization = appAuth,
            contentType = ContentType.FORM_URL_ENCODED
        )
    }

    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken {
        return previousToken.updateFrom(newToken)
    }

    override fun updateAccountTimestamp(
        account: SpaceAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ): SpaceAccount {
        // Only the two refresh fields change; refreshExpiresIn may be null, and every other field
        // is copied unchanged.
        return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = OAuthSecureToken(token)
        // With no auth state, the token is dropped: nothing is fetched or added, and cancelLogin
        // is not reached.
        val instance = authState.value ?: return
        // Both lookups run one after another with the new token; if either throws, the method
        // exits before add, so no account is stored.
        val profileDetails = spaceDetailsProvider.provideProfileDetails(secureToken, instance)
        val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(secureToken, instance)
        val account = SpaceAccount(
            firstName = profileDetails.name.firstName,
            lastName = profileDetails.name.lastName,
            username = profileDetails.username,
            organizationName = organizationDetails.name,
            organizationLogoUrl = organizationDetails.logoUrl,
            instanceUrl = instance,
            lastRefreshedAt = timeProvider.nowInSeconds(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        // The account and token are stored before cancelLogin clears the login.
        add(account, secureToken, authConfig)
        cancelLogin()
    }

    override fun initiateLogin(instanceUrl: String) {
        // One parameter value is made by joining two table strings with strings[4] as the
        // separator.
        val loginParams = mapOf(
            strings[19] to strings[5],
            strings[36] to strings[39],
            strings[37] to sequenceOf(strings[6], strings[11]).joinToString(strings[4]),
            strings[17] to strings[20]
        )
        val tokenParams = mapOf(
            strings[15] to strings[41],
            strings[8] to strings[40]
        )
        // The instance URL is passed as authState; handle later reads it back to learn which
        // instance the token belongs to.
        val authData = AuthConfiguration(
            loginParams,
            tokenParams,
            "${instanceUrl}${strings[30]}",
            strings[10],
            "${instanceUrl}${strings[26]}",
            authState = instanceUrl,
            appAuth = appAuth
        )
        initiateLogin(authData)
    }

    override fun tryCast(account: Account): SpaceAccount? {
        // Returns null for any other account kind instead of throwing.
        return account as? SpaceAccount
    }

    override suspend fun updateOrganizationDetails() {
        // coroutineScope returns only after every per-account job finishes; all jobs share one
        // download session.
        coroutineScope {
            val session = downloadManager.createSession()
            accounts.value.map { account ->
                async(session) {
                    updateOrganizationIfRequired(account)
                }
            }
        }
    }

    private suspend fun updateOrganizationIfRequired(account: SpaceAccount) {
        val instanceUrl = account.instanceUrl
        Logger.info(strings[2] + instanceUrl)

        try {
            // Each account uses its own stored token, looked up by id.
            val token = getToken(account.id)
            val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(token, account.instanceUrl)
            val detailsFromAccount =
                OrganizationDetails(name = account.organizationName, logoUrl = account.organizationLogoUrl)

            // The account is rewritten only when the fetched name or logo differs from the stored
            // pair.
            if (organizationDetails != detailsFromAccount) {
                updateAccount(account.id) {
                    account.copy(
                        organizationName = organizationDetails.name,
                        organizationLogoUrl = organizationDetails.logoUrl
                    )
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.warn(e, strings[33] + instanceUrl)
        }
    }

    companion object {
        // Strings are kept packed and XOR-masked; they are decoded once when the class loads.
        private val strings: Array<String> = decodeStringTable()

        /**
         * Fills 44 slots; the index carries over from the first triple to the second, so the
         * second triple's entries follow the first's.
         */
        private fun decodeStringTable(): Array<String> {
            val table = arrayOfNulls<String>(44)
            var index = 0
            // Each triple gives the packed data, the length of its first entry and the XOR key for
            // all its entries.
            for ((data, firstLength, key) in listOf(Triple("", 8, 10), Triple("", '/'.code, 92))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    table[index++] = decodeString(key, maskChars(data.substring(offset, offset + length)))
                    offset += length
                    if (offset >= data.length) break
                    // After the first entry, each entry's length is read from the single char just
                    // before it, which is then skipped.
                    length = data[offset].code
                    offset++
                }
            }
            // The cast assumes every one of the 44 slots was filled.
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun maskChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-char value is changed here, by flipping its char with 0x36; longer values
            // pass through.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions; for example, position 8 gives 8 % 7 = 1,
                // so mask 7, and with key 10 that char is XORed with 10 xor 7 = 13.
                val mask = when (i % 7) {
                    0 -> 52
                    1 -> 7
                    2 -> 34
                    3 -> 42
                    4 -> 70
                    5 -> 77
                    else -> 54
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
