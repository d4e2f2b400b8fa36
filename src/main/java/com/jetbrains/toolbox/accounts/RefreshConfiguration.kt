/*
 * Describes a refresh request and turns string parameters into a JSON object for JSON bodies.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Where and how an account's refresh token is exchanged for a new token.
 *
 * @property authorization value of the Authorization header, if the server wants one
 */
data class RefreshConfiguration(
    val refreshUrl: String,
    val parameters: Map<String, String>,
    val authorization: String?,
    val contentType: ContentType,
) {
    /**
     * Chooses the request body encoding; AuthConfiguration and OAuth2Client use the same enum for
     * the token request.
     */
    enum class ContentType { FORM_URL_ENCODED, JSON }
}

/** The parameters as a JSON object of strings, for servers that take JSON. */
internal fun Map<String, String>.toJsonObject(): JsonObject = JsonObject(mapValues { JsonPrimitive(it.value) })
