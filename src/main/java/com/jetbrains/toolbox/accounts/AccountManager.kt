/*
 * Gathers the account providers behind one interface and finds each kind by its provider type.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** All account providers together; handles the login links that come back from the browser. */
interface AccountManager : CoroutineScope, ProtocolHandler {
    /**
     * Typed with Account and SecureAccountToken so providers of every kind fit one list.
     */
    val providers: List<AccountProvider<Account, SecureAccountToken>>
    val accounts: StateFlow<List<Account>>
    val authEvent: SharedFlow<AuthEvent>
}

/**
 * single() throws unless exactly one provider implements the type, so the list must hold one of
 * each kind.
 */
val AccountManager.jba: JetBrainsAccountProvider
    get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

val AccountManager.space: SpaceAccountProvider
    get() = providers.filterIsInstance<SpaceAccountProvider>().single()

/** The id of the JetBrains Account that the user has chosen among the signed-in ones. */
val SelfSettings.activeAccountId: String?
    get() = jbaSettings.activeAccountId
