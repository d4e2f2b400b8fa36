/*
 * Defines a URI handler: canHandle is a plain check, and handle suspends while doing the work.
 */
package com.jetbrains.toolbox

import java.net.URI

/**
 * Handles the application's own URI scheme; the first handler that can handle a URI gets it.
 */
interface ProtocolHandler {
    fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}
