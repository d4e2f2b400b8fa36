/*
 * Reasons a server address is refused, and the exception that carries one as its message.
 */
package com.jetbrains.toolbox

/** Why a server address the user gave can't be used. */
enum class UrlError { INVALID_URL, UNAVAILABLE_SERVER, INVALID_INSTANCE }

class InvalidUrlException(val error: UrlError) : Exception(error.name)
