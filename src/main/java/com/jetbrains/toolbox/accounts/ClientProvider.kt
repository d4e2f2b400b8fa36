/*
 * Builds an OAuth2Client from an auth configuration with the shared clock and security-code
 * source.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider

/** Makes the OAuth client of each login attempt; open so that a test can hand out its own clients. */
open class ClientProvider(
    private val timeProvider: TimeProvider,
    private val securityCodeProvider: SecurityCodeProvider,
) {
    /**
     * Returns a new client on every call, so each attempt gets its own state and PKCE values.
     */
    open fun createClient(authConfiguration: AuthConfiguration): OAuth2Client =
        OAuth2Client(authConfiguration, timeProvider, securityCodeProvider)
}
