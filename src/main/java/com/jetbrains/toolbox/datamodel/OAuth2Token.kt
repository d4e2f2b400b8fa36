package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A token response of an OAuth 2 server (RFC 6749, section 5.1, with the OpenID Connect id token).
 * [expiresIn] and [refreshExpiresIn] are seconds from now; [expiresAt] is set in seconds when
 * the token is received, [createdAt] in milliseconds.
 */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("token_type") val tokenType: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("refresh_expires_in") val refreshExpiresIn: Long? = null,
    @SerialName("created_at") val createdAt: Long? = null,
    @SerialName("expires_at") val expiresAt: Long? = null,
)
