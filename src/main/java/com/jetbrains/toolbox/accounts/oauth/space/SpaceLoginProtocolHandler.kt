/*
 * Handles browser links whose path starts with /space/login. It takes the first instance query
 * parameter, URL-decodes it and connects the Space service to it through the service manager. A
 * missing or blank value, or a connection that throws, is only logged, so handle never fails.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.services.SpaceServiceImpl
import java.net.URI
import java.net.URLDecoder
import org.tinylog.kotlin.Logger

/**
 * Handles the links that start a Space login from the browser (`.../space/login?instance=<server url>`):
 * connects the Space service to that server, which verifies the address and starts the login.
 */
class SpaceLoginProtocolHandler(private val serviceManager: ServiceManager) : ProtocolHandler {
    /**
     * Opaque URIs have a null path and are not handled.
     */
    override fun canHandle(uri: URI): Boolean = uri.path?.startsWith(LOGIN_PATH) == true

    override suspend fun handle(uri: URI) {
        // The raw query is split before decoding, so an encoded & or = stays inside the value:
        // instance=a%26b gives a&b.
        val instanceUrl = uri.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0] == INSTANCE_PARAMETER }
            ?.let { URLDecoder.decode(it[1], Charsets.UTF_8) }
            ?.takeIf { it.isNotBlank() }
        if (instanceUrl == null) {
            Logger.warn("Space login link without a server: $uri")
            return
        }
        try {
            serviceManager.connect(SpaceServiceImpl.SPACE, SpaceServiceImpl.SpaceServiceConfig(instanceUrl))
        } catch (e: Exception) {
            Logger.warn(e, "Cannot start the Space login at $instanceUrl: ${e.message}")
        }
    }

    private companion object {
        const val LOGIN_PATH = "/space/login"
        const val INSTANCE_PARAMETER = "instance"
    }
}
