package com.jetbrains.toolbox

import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

/** Ends the program after the usage statistics took their last performance sample and were written out. */
suspend fun exitGracefully(statisticsManager: StatisticsManagerImpl, reason: String): Nothing {
  Logger.info("Exiting: $reason")
  try {
    statisticsManager.logPerformance(onQuit = true)
    statisticsManager.forcedDumpJBAnalytics()
  } catch (e: Throwable) {
    Logger.warn(e, "Could not write the usage statistics on exit: ${e.message}")
  }
  exitProcess(0)
}
