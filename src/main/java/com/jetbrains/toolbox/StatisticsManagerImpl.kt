/*
 * Adapts the statistics interface to a JetBrainsAnalytics instance, forwarding each report and
 * logging call to it unchanged. On construction it starts a coroutine on the IO dispatcher that
 * follows the settings flow and switches analytics on or off to match the statistics flag. Both
 * the send and open-log paths flush the event log file before acting on it.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StatisticsManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  settingsManager: SettingsManager,
  internal val jetBrainsAnalytics: JetBrainsAnalytics,
) : StatisticsManager {
  /**
   * The SupervisorJob keeps a failure in one launched coroutine from cancelling the whole scope.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  init {
    // Keep analytics enablement in sync with the statistics setting
    launch {
      settingsManager.settings.collect {
        val newEnabled = it.statistics.enabled
        // Comparing first skips redundant calls; for example, a settings emission with statistics
        // still true while analytics is already enabled does nothing.
        if (jetBrainsAnalytics.enabled != newEnabled) {
          jetBrainsAnalytics.enable(newEnabled)
        }
      }
    }
  }

  /**
   * This is read once during construction, and the same instance is returned afterwards.
   */
  override val logger: FeatureUsageLogger = jetBrainsAnalytics.logger

  override suspend fun forcedDumpJBAnalytics() {
    jetBrainsAnalytics.flushEventLogFile()
    // The flush runs first so the forced send works on the file as just written.
    jetBrainsAnalytics.forceSend()
  }

  override suspend fun openEventLog() {
    jetBrainsAnalytics.flushEventLogFile()
    // The flush comes first so the opened file reflects the latest events.
    osIntegrationManager.openEventLog(jetBrainsAnalytics.logFilePath)
  }

  fun logPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false) {
    jetBrainsAnalytics.logPerformance(cpuOnly, onQuit)
  }

  fun reportToolStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
    jetBrainsAnalytics.addToolsStatuses(localEntries)
  }

  override fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) {
    jetBrainsAnalytics.addProjectsStatuses(projectEntries)
  }

  override fun reportServiceState(serviceManager: ServiceManager) {
    jetBrainsAnalytics.addServiceState(serviceManager)
  }

  override fun reportUserStates(accountManager: AccountManager) {
    jetBrainsAnalytics.addUserStates(accountManager)
  }

  fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
    jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
  }
}
