package com.jetbrains.toolbox.accounts

/**
 * How one login runs against an OAuth 2 server: where the browser goes ([authEndpoint] with
 * [authRequestParameters]), where the server sends it back ([redirectUriTemplate]) and where the token is
 * fetched ([tokenEndpoint] with [tokenRequestParameters], sent as [contentType]).
 *
 * @property disableRedirects the user copies the answer by hand instead of being sent back to the app
 * @property authState a value that the provider needs again when the answer arrives (for example the server's base url)
 * @property appAuth value of the Authorization header for the token request, when the server wants the app to identify itself
 * @property useTokenRedirectUri the server hands the token itself to the redirect uri instead of an authorization code
 * @property badResponseActionLabel label of the action offered when the server's answer cannot be used
 */
data class AuthConfiguration(
    val authRequestParameters: Map<String, String>,
    val tokenRequestParameters: Map<String, String>,
    val authEndpoint: String,
    val redirectUriTemplate: String?,
    val tokenEndpoint: String,
    val authState: String? = null,
    val appAuth: String? = null,
    val disableRedirects: Boolean = false,
    val logoutEndpoint: String? = null,
    val useTokenRedirectUri: Boolean = false,
    val badResponseActionLabel: String? = null,
    val contentType: RefreshConfiguration.ContentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED,
) {
    /** Manual login: the app opens no browser, the caller shows the url. */
    val manual: Boolean get() = disableRedirects
}
