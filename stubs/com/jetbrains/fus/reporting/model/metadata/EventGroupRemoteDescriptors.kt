// Stand-in for the maker's usage-statistics reporting library (not available here): the rules (the "whitelist")
// that say which event groups, events and data fields may be sent, as the program reads them from JSON, e.g.
// {"groups":[{"id":"g","builds":[{"from":"1.0"}],"rules":{"event_id":["e"],"event_data":{"f":["a","{regexp:\\d+}"]}}}]}
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventGroupRemoteDescriptors(
    val groups: List<EventGroupRemoteDescriptor> = emptyList(),
    val version: String? = null,
) {
    /** One group: for the builds in [builds] (all builds when empty), the events and field values [rules] allow. */
    @Serializable
    data class EventGroupRemoteDescriptor(
        val id: String,
        val builds: List<GroupBuildRange> = emptyList(),
        val rules: GroupRemoteRule? = null,
    )

    /** Builds from [from] up to, not including, [to]; a missing end is open. */
    @Serializable
    data class GroupBuildRange(val from: String? = null, val to: String? = null)

    /**
     * The allowed event ids, and for each data field the allowed values: a plain value, or `{regexp:PATTERN}`
     * for any value that the pattern matches whole.
     */
    @Serializable
    data class GroupRemoteRule(
        @SerialName("event_id") val eventIds: Set<String> = emptySet(),
        @SerialName("event_data") val eventData: Map<String, Set<String>> = emptyMap(),
    )
}
