/*
 * Carries, for each login, the provider, the new account and the configuration it used.
 */
package com.jetbrains.toolbox.accounts

/** Emitted by an account provider when the set of signed-in accounts changes through a login. */
sealed class AuthEvent {
    data class LoggedIn(
        val provider: AccountProvider<*, *>,
        val account: Account,
        val authConfiguration: AuthConfiguration,
    ) : AuthEvent()
}
