/*
 * Names the account and token kind that a download needs. The companion holds the two shared
 * values, which compare by data-class equality on source and tokenType.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Says which account's token a download or a feed needs: [source] names the account kind,
 * [tokenType] the kind of token.
 */
@Serializable
data class Authenticator(val source: String, val tokenType: String) {
  companion object {
    /** The user's JetBrains Account. */
    val JBA = Authenticator(source = "jba", tokenType = "bearer")

    /** The enterprise server the machine is configured for. */
    val enterprise = Authenticator(source = "enterprise", tokenType = "bearer")
  }
}
