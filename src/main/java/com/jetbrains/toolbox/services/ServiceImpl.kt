/*
 * Base for each outside service: subclasses supply the live list of connected instances and
 * implement connect and disconnect. Each service runs in its own IO scope, with a supervisor job
 * and the logging exception handler, so subclasses can start their flows on it with stateIn.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.loggingCoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

/** One outside service, named [name], and its connected instances. */
abstract class ServiceImpl<T : ServiceInstance>(val name: String, val experimental: Boolean) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    abstract val serviceInstances: StateFlow<List<T>>

    /** Whether connecting an instance goes through a login in the browser. */
    abstract val requiresLogin: Boolean

    abstract suspend fun connect(config: ServiceConfig)

    abstract suspend fun disconnect(instanceId: String)
}
