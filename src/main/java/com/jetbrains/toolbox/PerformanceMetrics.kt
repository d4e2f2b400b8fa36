/*
 * Refreshes CPU and memory measurements, then copies them into performance records or logs them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.CpuPerformance
import com.jetbrains.toolbox.fus.FusFieldDescriptions.MemoryPerformance

interface PerformanceMetrics {

  /**
   * With the default cpuOnly = false, a bare call refreshes everything.
   */
  fun updatePerformanceData(cpuOnly: Boolean = false)

  fun dumpMemory(to: MemoryPerformance)

  fun dumpCpuPerformance(to: CpuPerformance)

  fun logMetrics()
}
