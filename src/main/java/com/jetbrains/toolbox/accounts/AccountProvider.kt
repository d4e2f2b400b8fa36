/*
 * Defines what each account kind offers: its accounts as a flow, token access with refresh,
 * logout, and handling of the login links meant for it.
 */
package com.jetbrains.toolbox.accounts

import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** One kind of account (JetBrains Account, Space, Toolbox Enterprise): its accounts, their tokens and its login. */
interface AccountProvider<A : Account, SAT : SecureAccountToken> : CoroutineScope {
    /** Stable name of the provider; also the service name of its tokens in the keychain. */
    val id: String
    val displayName: String
    val accounts: StateFlow<List<A>>
    val authEvent: SharedFlow<AuthEvent>

    /**
     * Defaults to id; a provider may override it.
     */
    fun providerName(): String = id

    /**
     * Searches the current snapshot of accounts; null when no account has that id.
     */
    fun getAccount(id: String): A? = accounts.value.firstOrNull { it.id == id }

    /** A valid token of the account, refreshed when needed; throws [LoginRequiredException] when it cannot be had. */
    suspend fun getToken(id: String): SAT

    suspend fun refreshIfNeeded()

    fun cancelLogin()

    suspend fun logout(id: String)

    /** Takes the accounts of this provider out of the ones read from the accounts file. */
    fun tryLoadAccounts(accounts: List<Account>)

    /**
     * canHandle picks out the links meant for this provider; handle processes one of them.
     */
    fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}

interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount, JetBrainsAccountSecureToken> {
    val activeAccount: StateFlow<JetBrainsAccount?>
}

/**
 * initiateLogin takes the server url, since each Space organization has its own instance.
 */
interface SpaceAccountProvider : AccountProvider<SpaceAccount, OAuthSecureToken> {
    fun initiateLogin(instanceUrl: String)

    suspend fun updateOrganizationDetails()
}
