// Stand-in for the statistics event-log library that the program's reporting uses (not available here): checks
// recorded events against the group rules before they are sent. Events of groups without rules for their build,
// and events whose id the rules don't list, are dropped; data fields that the rules don't allow are left out.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupRemoteRule

class SensitiveDataValidator<S : ValidationRuleStorage<*>>(private val storage: S) {

    fun validateReport(report: ValidatedFusReport): ValidatedFusReport =
        report.copy(records = report.records.map { record -> ValidatedFusRecord(record.events.mapNotNull(::validate)) }
                        .filter { it.events.isNotEmpty() })

    private fun validate(event: LogEvent): LogEvent? {
        val rules = storage.getGroupRules(event.group.id, event.build) ?: return null
        if (event.event.id !in rules.eventIds) return null
        val data = event.event.data.filter { (name, value) -> isAllowed(rules, name, value) }
        return event.copy(event = event.event.copy(data = data))
    }

    private fun isAllowed(rules: GroupRemoteRule, name: String, value: Any): Boolean {
        val allowed = rules.eventData[name] ?: return false
        val values = if (value is List<*>) value.map { it.toString() } else listOf(value.toString())
        return values.all { text -> allowed.any { rule -> matches(rule, text) } }
    }

    private fun matches(rule: String, text: String): Boolean =
        if (rule.startsWith(REGEXP_PREFIX) && rule.endsWith("}")) {
            Regex(rule.substring(REGEXP_PREFIX.length, rule.length - 1)).matches(text)
        } else {
            rule == text
        }

    private companion object {
        const val REGEXP_PREFIX = "{regexp:"
    }
}
