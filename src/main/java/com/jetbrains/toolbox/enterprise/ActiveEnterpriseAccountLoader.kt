package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.util.firstNotNull

/**
 * Loads the enterprise account that Toolbox is currently connected to.
 *
 * @param enterpriseAccountProvider the provider to use for finding the active enterprise account
 */
internal class ActiveEnterpriseAccountLoader(
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider
) {

  /**
   * Loads the enterprise account that Toolbox is currently connected to.
   *
   * Suspends until the provider reports a non-null active account.
   */
  suspend operator fun invoke() = enterpriseAccountProvider.activeAccount.firstNotNull()
}
