/*
 * Declares the contract for reading the connected service instances as a state flow, so watchers
 * see every change, and for connecting a new instance by service name.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.flow.StateFlow

/** The outside services (Space, Datalore) and the instances of them that the user has connected. */
interface ServiceManager {
    val serviceInstances: StateFlow<List<ServiceInstance>>

    /** Connects a new instance of the service named [serviceName]. */
    suspend fun connect(serviceName: String, config: ServiceConfig)
}
