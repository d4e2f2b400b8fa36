/*
 * Defines the stored secret of an account and builds it from an issued OAuth2Token, converting
 * relative lifetimes to absolute epoch seconds. The update functions merge a refresh answer into
 * the stored token, keeping the old refresh and id tokens when the answer leaves them out.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import java.time.Instant
import kotlinx.serialization.Serializable

/** The secret part of an account, kept in the keychain as JSON. */
interface SecureAccountToken {
    val accessToken: String
    val refreshToken: String

    /** Epoch seconds after which the access token is no longer accepted; null when unknown. */
    val expiresAt: Long?

    val authorizationHeader: String
        get() = "Bearer $accessToken"

    /** True when the access token is expired or has less than a minute left. */
    fun isExpiredOrAlmostExpired(): Boolean =
        expiresAt?.let { it - Instant.now().epochSecond < 60 } ?: false
}

/** Absolute expiry of a freshly issued token: given, or issue time plus lifetime. */
internal fun OAuth2Token.absoluteExpiry(): Long? =
    expiresAt ?: expiresIn?.let { lifetime ->
        (createdAt?.let { it / 1000 } ?: Instant.now().epochSecond) + lifetime
    }

@Serializable
data class OAuthSecureToken(
    override val accessToken: String,
    override val refreshToken: String,
    override val expiresAt: Long? = null,
) : SecureAccountToken {
    /**
     * Example: createdAt 5000000 ms and expiresIn 3600 give 5000 + 3600 = 8600. A token with
     * neither expiresAt nor expiresIn gets null and then never counts as almost expired.
     */
    constructor(token: OAuth2Token) : this(token.accessToken, token.refreshToken, token.absoluteExpiry())

    /** A refresh answer may leave out the refresh token: the previous one stays valid then. */
    fun updateFrom(token: OAuth2Token): OAuthSecureToken =
        copy(accessToken = token.accessToken, refreshToken = token.refreshToken.ifEmpty { refreshToken }, expiresAt = token.absoluteExpiry())
}

@Serializable
data class JetBrainsAccountSecureToken(
    override val accessToken: String,
    override val refreshToken: String,
    override val expiresAt: Long? = null,
    /** OpenID Connect id token (a JWT) naming the user. */
    val idToken: String = "",
) : SecureAccountToken {
    constructor(token: OAuth2Token) : this(token.accessToken, token.refreshToken, token.absoluteExpiry(), token.idToken ?: "")

    /**
     * An empty refresh token, which OAuth2Client records when the answer has none, keeps the
     * stored value, and so does a null id token. expiresAt is always recomputed, so it becomes
     * null when the answer has no lifetime.
     */
    fun updateFrom(token: OAuth2Token): JetBrainsAccountSecureToken = copy(
        accessToken = token.accessToken,
        refreshToken = token.refreshToken.ifEmpty { refreshToken },
        expiresAt = token.absoluteExpiry(),
        idToken = token.idToken ?: idToken,
    )
}
