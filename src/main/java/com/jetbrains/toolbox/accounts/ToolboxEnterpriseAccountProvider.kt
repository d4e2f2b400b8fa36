/*
 * Adds to the account provider the active Enterprise account, a login-required flag and login from
 * the machine configuration.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Slot
import kotlinx.coroutines.flow.StateFlow

interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount, OAuthSecureToken> {
    /** The account of the configured Toolbox Enterprise server, once signed in. */
    val activeAccount: StateFlow<ToolboxEnterpriseAccount?>

    /** Tells whether the machine belongs to an organization whose account is missing or expired. */
    val loginRequired: Slot<Boolean>

    fun initiateLogin(config: TbeMachineConfig)
}

/**
 * Like the other lookups, throws unless exactly one Enterprise provider is registered.
 */
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
    get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()
