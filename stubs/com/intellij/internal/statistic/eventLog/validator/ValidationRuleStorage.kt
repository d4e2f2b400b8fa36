// Stand-in for the statistics event-log library that the program's reporting uses (not available here): where
// the SensitiveDataValidator finds the rules for an event group.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupRemoteRule

/** The rules of the event groups, for builds of type [B]. */
interface ValidationRuleStorage<B> {
    /** The rules of group [groupId] that hold for [build], or null when events of that group may not be sent. */
    fun getGroupRules(groupId: String, build: String): GroupRemoteRule?
}
