/*
 * Declares what other managers use for statistics: events go through the logger, and each report
 * method takes the current projects, services or accounts and records their states. Because it is
 * a coroutine scope, callers can also launch work that lives as long as it does.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.CoroutineScope

/** The usage statistics as the rest of the program sees them: record events through [logger], report states. */
interface StatisticsManager : CoroutineScope {
    val logger: FeatureUsageLogger

    /** Writes out the recorded events and sends them now. */
    suspend fun forcedDumpJBAnalytics()

    /** Shows the event log file to the user. */
    suspend fun openEventLog()

    fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

    fun reportServiceState(serviceManager: ServiceManager)

    fun reportUserStates(accountManager: AccountManager)
}
