/*
 * Holds the request an IDE makes for the enterprise token and the answer sent back to it. The
 * answer is a sealed class with two serial names, so one JSON field tells success from error when
 * the IDE decodes it.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An IDE asks (through the command line) for the enterprise token.
 *
 * @property callbackUrl where the answer is posted
 * @property callbackToken sent back with the answer so that the IDE knows it
 * @property token the token of the IDE's local address file, proving that the IDE is installed here
 */
data class EnterpriseIntelliJAuthRequest(
    val callbackUrl: String,
    val callbackToken: String,
    val token: String,
)

/** The answer posted to the IDE. */
@Serializable
sealed class EnterpriseIntelliJAuthResponse {
    /**
     * With a default Json, the answer is written with a "type" field set to "success". expiresAt
     * may be null when no expiry is given.
     */
    @Serializable
    @SerialName("success")
    data class Success(val token: String, val expiresAt: Long?) : EnterpriseIntelliJAuthResponse()

    /**
     * Written with the type "error" and only a message, so the IDE receives no token.
     */
    @Serializable
    @SerialName("error")
    data class Error(val error: String) : EnterpriseIntelliJAuthResponse()
}
