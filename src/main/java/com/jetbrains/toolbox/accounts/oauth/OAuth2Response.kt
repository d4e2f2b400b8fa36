package com.jetbrains.toolbox.accounts.oauth

import kotlinx.serialization.Serializable

/**
 * What comes back from a login in the browser (the query of the app link) or from an IDE that hands its
 * login over: either a complete token, or (without refresh token) a grant in [access_token] that the
 * client still exchanges at the token endpoint, or an [error].
 */
@Serializable
@Suppress("PropertyName")
data class OAuth2Response(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val error: String? = null,
    val error_description: String? = null,
    val token_type: String? = null,
    val expires_in: String? = null,
)
