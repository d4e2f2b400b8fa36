/*
 * Runs one authorization-code login with PKCE. Construction fixes the state and code challenge and
 * builds the browser url; fetchToken later takes the parsed answer. An answer that already is a
 * token is returned directly; otherwise its grant is posted to the token endpoint with the code
 * verifier and the reply is decoded. Every failure surfaces as LoginRequiredException, and expiry
 * is converted to absolute seconds with the injected clock.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.session
import java.net.URLEncoder
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One login attempt (authorization code with PKCE): [authUrl] is opened in the browser, [fetchToken] turns the
 * answer into a token. The exchange at the token endpoint uses the download session of the caller's context.
 */
class OAuth2Client(
    val authConfiguration: AuthConfiguration,
    private val timeProvider: TimeProvider,
    securityCodeProvider: SecurityCodeProvider,
) {
    /**
     * Read once at construction, so a client keeps one challenge, verifier and state for its whole
     * attempt.
     */
    private val codeChallenge: String = securityCodeProvider.newCodeChallenge()
    private val codeVerifier: String = securityCodeProvider.codeVerifier
    private val state: String = securityCodeProvider.run { newState(); state }

    val authUrl: String = buildString {
        // Configured parameters come first. redirect_uri, state and the PKCE fields are then set,
        // replacing any configured value under the same name.
        val parameters = authConfiguration.authRequestParameters.toMutableMap()
        authConfiguration.redirectUriTemplate?.let { parameters["redirect_uri"] = it }
        parameters["state"] = state
        parameters["code_challenge"] = codeChallenge
        parameters["code_challenge_method"] = "S256"
        append(authConfiguration.authEndpoint)
        // An endpoint that already carries a query, e.g. ending in /authorize?lang=en, gets the
        // parameters after '&'.
        append(if ('?' in authConfiguration.authEndpoint) '&' else '?')
        append(parameters.entries.joinToString("&") { (name, value) -> "${encode(name)}=${encode(value)}" })
    }

    suspend fun fetchToken(response: OAuth2Response): OAuth2Token {
        if (response.error != null) {
            throw LoginRequiredException("Login refused: ${response.error} ${response.error_description ?: ""}".trim())
        }
        val grant = response.access_token ?: throw LoginRequiredException("The login answer carries no token")
        // With a refresh token or a token redirect, the answer is the token itself. A missing
        // refresh token becomes "", and an expires_in that is absent or not a number leaves no
        // expiry.
        if (authConfiguration.useTokenRedirectUri || response.refresh_token != null) {
            val expiresIn = response.expires_in?.toLongOrNull()
            return OAuth2Token(
                accessToken = grant,
                refreshToken = response.refresh_token ?: "",
                tokenType = response.token_type ?: "",
                expiresIn = expiresIn,
                expiresAt = expiresIn?.let { timeProvider.nowInSeconds() + it },
            )
        }
        return exchange(grant)
    }

    private suspend fun exchange(code: String): OAuth2Token {
        // Taken before the request, so network time shortens rather than lengthens the recorded
        // lifetime.
        val issuedAt = timeProvider.nowInSeconds()
        val parameters = authConfiguration.tokenRequestParameters.toMutableMap()
        parameters["code"] = code
        parameters["code_verifier"] = codeVerifier
        authConfiguration.redirectUriTemplate?.let { parameters["redirect_uri"] = it }
        val session = coroutineContext.session
        // Only the form request passes appAuth for the Authorization header; the JSON request
        // sends the parameters alone.
        val (result, body) = when (authConfiguration.contentType) {
            RefreshConfiguration.ContentType.FORM_URL_ENCODED ->
                session.post(authConfiguration.tokenEndpoint, parameters, authConfiguration.appAuth)
            RefreshConfiguration.ContentType.JSON ->
                session.post(authConfiguration.tokenEndpoint, JsonObject(parameters.mapValues { JsonPrimitive(it.value) }))
        }
        // Decoded before the check so that a failure message includes what the server said.
        val text = body.toString(Charsets.UTF_8)
        if (result !is DownloadResult.Downloaded) {
            throw LoginRequiredException("Token request to ${authConfiguration.tokenEndpoint} failed: $result $text")
        }
        val token = try {
            json.decodeFromString(OAuth2Token.serializer(), text)
        } catch (e: Exception) {
            throw LoginRequiredException("Token answer of ${authConfiguration.tokenEndpoint} is not a token", e)
        }
        // expiresAt always comes from expires_in here, replacing any value in the answer; it is
        // null without expires_in.
        return token.copy(expiresAt = token.expiresIn?.let { issuedAt + it })
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; isLenient = true }

        fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
    }
}
