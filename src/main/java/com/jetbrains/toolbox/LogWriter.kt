/*
 * Passes each feature-usage log event on to the analytics event channel; trySend never suspends
 * the caller.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.model.lion3.LogEvent

internal class LogWriter(
    private val analytics: JetBrainsAnalyticsImpl,
) : FeatureUsageLogWriter {
    override fun log(event: LogEvent) {
        analytics.logEventChannel.trySend(event)
    }
}
