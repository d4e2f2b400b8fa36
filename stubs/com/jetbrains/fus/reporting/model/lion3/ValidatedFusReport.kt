// Stand-in for the maker's usage-statistics reporting library (not available here): the report that the
// program sends to the statistics server, the recorded events in records, after the SensitiveDataValidator has
// checked them against the group rules.
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ValidatedFusReport(
    val recorder: String,
    val device: String,
    val product: String,
    val internal: Boolean?,
    val records: List<ValidatedFusRecord>,
)

@Serializable
data class ValidatedFusRecord(val events: List<LogEvent>)

/** How a report goes on the wire to the statistics server. */
class ValidatedFusReportSerializer : KSerializer<ValidatedFusReport> by ValidatedFusReport.serializer()
