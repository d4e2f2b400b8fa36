/*
 * Configuration and connected-instance types for the Datalore service. An instance created without
 * a URL points at DATALORE_URL.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager

/** Connecting Datalore opens it in the browser, through [osIntegrationManager] when there is one. */
data class DataloreServiceConfig(
    val osIntegrationManager: OSIntegrationManager? = null,
) : ServiceConfig

/** The Datalore instance that [service] (the Datalore service) connected. */
class DataloreServiceInstance(
    val service: Any,
    override val instanceUrl: String = DATALORE_URL,
) : ServiceInstance {
    /**
     * Shared by every instance built without an explicit URL.
     */
    companion object {
        const val DATALORE_URL = "https://datalore.jetbrains.com/"
    }
}
