/*
 * Declares the usage-statistics service. Callers switch recording with enable and hand it
 * snapshots of the program's state through the add methods: settings, services, installed tools,
 * projects and accounts. Performance is recorded with logPerformance, and the log is pushed out
 * with flushEventLogFile or forceSend.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager

/**
 * Usage statistics: events go through [logger] into the event log file at [logFilePath] while [enabled], and
 * from there, now and then, to the statistics server.
 */
interface JetBrainsAnalytics {
    val enabled: Boolean

    val logFilePath: String

    val logger: FeatureUsageLogger

    /** Turns recording on or off; the event log is emptied either way. */
    suspend fun enable(enabled: Boolean)

    suspend fun flushEventLogFile()

    /** Sends the recorded events now, whatever the time since the last sending. */
    suspend fun forceSend()

    fun logPerformance(cpuOnly: Boolean, onQuit: Boolean)

    /**
     * Takes the settings from both before and after a change; forced is false when not given.
     */
    fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean = false)

    fun addServiceState(serviceManager: ServiceManager)

    fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)

    fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

    fun addUserStates(accountManager: AccountManager)
}
