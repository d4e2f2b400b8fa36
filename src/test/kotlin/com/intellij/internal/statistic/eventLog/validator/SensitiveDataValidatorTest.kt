package com.intellij.internal.statistic.eventLog.validator

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// The stand-in validator checks recorded events against group rules read from JSON, the way
// JetBrainsAnalyticsImpl.readMetricsFromFileUnsafe uses it before a report is sent.
class SensitiveDataValidatorTest {
    private val rules = """
        {"groups":[
          {"id":"toolbox.account","builds":[{"from":"2.0","to":"3.0"}],
           "rules":{"event_id":["login"],"event_data":{"account":["JBA","Space"],"method":["{regexp:[A-Z]+}"]}}},
          {"id":"toolbox.old","builds":[{"to":"2.0"}],"rules":{"event_id":["x"]}}
        ]}""".trimIndent()

    private fun event(group: String, id: String, build: String, data: Map<String, Any>) =
        LogEvent(1, "s", build, 7, 1L, LogEventGroup(group, 1), LogEventAction(id, data))

    @Test
    fun `events outside the rules are dropped and fields they don't allow left out`() {
        val storage = SimpleValidationRuleStorage(Json.decodeFromString(EventGroupRemoteDescriptors.serializer(), rules)) {
            EventLogBuild.fromString(it)
        }
        val validator: SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>> = SensitiveDataValidator(storage)
        val report = ValidatedFusReport("recorder", "device", "product", null, listOf(ValidatedFusRecord(listOf(
            event("toolbox.account", "login", "2.1.5-SNAPSHOT", mapOf("account" to "JBA", "method" to "TOKEN", "user" to "me")),
            event("toolbox.account", "login", "3.0", mapOf("account" to "JBA")),
            event("toolbox.account", "logout", "2.1", mapOf("account" to "JBA")),
            event("toolbox.account", "login", "2.1", mapOf("account" to "TBE", "method" to "url")),
            event("toolbox.old", "x", "2.1", emptyMap()),
            event("toolbox.unknown", "x", "2.1", emptyMap()),
        ))))

        val validated = validator.validateReport(report)

        assertEquals(listOf(mapOf("account" to "JBA", "method" to "TOKEN"), emptyMap<String, Any>()),
                     validated.records.single().events.map { it.event.data })
        val json = Json.encodeToString(ValidatedFusReportSerializer(), validated)
        assertEquals(validated, Json.decodeFromString(ValidatedFusReport.serializer(), json))

        storage.update(EventGroupRemoteDescriptors())
        assertEquals(emptyList<ValidatedFusRecord>(), validator.validateReport(report).records)
    }
}
