// Stand-in for the statistics event-log library that the program's reporting uses (not available here): the
// group rules kept in memory, as last read from the rules file; [update] replaces them.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupRemoteRule

class SimpleValidationRuleStorage<B : Comparable<B>>(
    descriptors: EventGroupRemoteDescriptors,
    private val buildParser: (String) -> B?,
) : ValidationRuleStorage<B> {
    @Volatile
    private var groups: Map<String, List<EventGroupRemoteDescriptors.EventGroupRemoteDescriptor>> = index(descriptors)

    fun update(descriptors: EventGroupRemoteDescriptors) {
        groups = index(descriptors)
    }

    override fun getGroupRules(groupId: String, build: String): GroupRemoteRule? {
        val parsedBuild = buildParser(build)
        return groups[groupId]?.firstOrNull { descriptor ->
            descriptor.builds.isEmpty() || parsedBuild != null && descriptor.builds.any { range ->
                range.from?.let(buildParser)?.let { parsedBuild >= it } != false &&
                    range.to?.let(buildParser)?.let { parsedBuild < it } != false
            }
        }?.rules
    }

    private fun index(descriptors: EventGroupRemoteDescriptors) = descriptors.groups.groupBy { it.id }
}
