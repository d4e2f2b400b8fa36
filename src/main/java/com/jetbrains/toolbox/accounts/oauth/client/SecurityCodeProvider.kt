/*
 * Generates the random values for an OAuth authorization request: a UUID state, and a code
 * verifier whose unpadded base64url SHA-256 digest is returned as the challenge. Each call
 * overwrites the stored value.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.util.sha256
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

class SecurityCodeProvider(var codeVerifier: String = "", var state: String = "") {

    fun newState() {
        Logger.debug("generateInfo")
        state = generateState()
    }

    /**
     * Replaces codeVerifier before hashing, so it must be called again only once the earlier
     * verifier is no longer needed.
     */
    fun newCodeChallenge(): String {
        codeVerifier = generateCodeVerifier()
        val bytes = codeVerifier.toByteArray(Charsets.UTF_8)
        val digest = bytes.sha256()
        val encoded = Base64.getUrlEncoder().encodeToString(digest)
        // A 32-byte digest encodes to 44 characters ending in one '=', which is trimmed, leaving
        // 43.
        return encoded.trimEnd('=')
    }

    private fun generateState(): String {
        return UUID.randomUUID().toString()
    }

    private fun generateCodeVerifier(): String {
        // 64 random bytes give an 86-character unpadded verifier.
        val code = ByteArray(64)
        SecureRandom().nextBytes(code)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code)
    }

}
