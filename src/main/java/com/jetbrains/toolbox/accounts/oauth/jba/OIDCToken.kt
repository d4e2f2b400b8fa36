/*
 * Reads the claims out of an account token's id token. The JWT is split on dots, and its second
 * part is Base64url-decoded into JSON. That JSON is read into OIDCToken, where accountUid takes
 * the value of sub when the claim is absent.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.LoginRequiredException
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The claims of the account's OpenID Connect id token that the app uses. */
@Serializable
data class OIDCToken(
    val sub: String,
    val email: String? = null,
    val accountId: String? = null,
    val accountUid: String = sub,
    val jbaLogin: String? = null,
    val fullName: String? = null,
)

/**
 * Unknown keys are skipped because the payload carries more claims than OIDCToken declares.
 */
private val claimsJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** Reads the claims (the payload of the JWT) of the token's id token; the signature is the server's concern. */
fun parseOIDCToken(token: JetBrainsAccountSecureToken): OIDCToken {
    val parts = token.idToken.split('.')
    // An empty id token splits into a single part and ends here with LoginRequiredException.
    if (parts.size < 2) throw LoginRequiredException("The token carries no id token")
    val payload = Base64.getUrlDecoder().decode(parts[1].trimEnd('=')).toString(Charsets.UTF_8)
    return claimsJson.decodeFromString(OIDCToken.serializer(), payload)
}
