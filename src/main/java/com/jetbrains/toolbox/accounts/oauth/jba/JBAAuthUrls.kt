/*
 * Holds the authorization and token endpoint URLs plus two redirect URIs; the secondary
 * constructor derives both endpoints by appending fixed suffixes to one base URL.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

data class JBAAuthUrls(
    val authUrl: String,
    val tokenUrl: String,
    val manualRedirectUri: String = (StringHolder.s(409)),
    val redirectUri: String = sequenceOf(
        StringHolder.s(410),
        StringHolder.s(411),
        StringHolder.s(412),
        StringHolder.s(413)
    ).joinToString("")
) {

    /**
     * Its defaults read different string entries than the primary constructor's, so the two paths
     * may give different redirect URIs.
     */
    constructor(
        baseUrl: String,
        manualRedirectUri: String = (StringHolder.s(414)),
        redirectUri: String = sequenceOf(
            StringHolder.s(415),
            StringHolder.s(416),
            StringHolder.s(417),
            StringHolder.s(418)
        ).joinToString("")
    ) : this(
        baseUrl + (StringHolder.s(419)),
        baseUrl + (StringHolder.s(420)),
        manualRedirectUri,
        redirectUri
    )
}
