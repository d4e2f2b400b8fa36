/*
 * Merges the instance lists of every service into one flow and sends a connect request to the
 * service whose name matches. The merged flow starts eagerly in the manager's own IO scope. Its
 * supervisor job keeps one failing child from cancelling the others. The constructor gives the
 * background scheduler a task that reports this manager's service state to statistics.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.loggingCoroutineExceptionHandler
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.services.ServiceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/** All outside services; reports their state to the statistics in the background. */
class ServiceManagerImpl(
    private val services: List<ServiceImpl<*>>,
    private val remoteApplications: RemoteApplications,
    private val statisticsManager: StatisticsManagerImpl,
    backgroundTaskScheduler: BackgroundTaskScheduler,
) : ServiceManager, CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    /**
     * combine emits only after every service flow has given a value, and it flattens the lists in
     * the order of services; until then readers see the empty initial list from stateIn.
     */
    override val serviceInstances: StateFlow<List<ServiceInstance>> =
        combine(services.map { it.serviceInstances }) { instances -> instances.flatMap { it } }
            .stateIn(this, SharingStarted.Eagerly, listOf())

    init {
        backgroundTaskScheduler.schedule {
            statisticsManager.reportServiceState(this)
        }
    }

    override suspend fun connect(serviceName: String, config: ServiceConfig) {
        // Only the first service with a matching name is used; an unknown name is logged and
        // ignored instead of thrown.
        val service = services.firstOrNull { it.name == serviceName }
        if (service == null) {
            Logger.warn("No service named $serviceName")
            return
        }
        service.connect(config)
    }
}
