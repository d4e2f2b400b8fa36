/*
 * An immutable snapshot of the local and remote entries, with lookups by application type and
 * channel, a JSON view and a count of updates.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

/**
 * What the application list shows: the installed channels and the applications that can be installed.
 * Built by [ApplicationManagerModelBuilder], held by [ApplicationManagerModelHolder].
 */
data class ApplicationManagerModel(
    val localEntries: List<ApplicationManagerModelLocalEntry> = emptyList(),
    val remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList(),
) {
    /**
     * Returns the first match, or null when the channel is not in the list.
     */
    fun findLocalEntry(applicationType: String, channelId: String): ApplicationManagerModelLocalEntry? =
        localEntries.firstOrNull { it.applicationType == applicationType && it.channelId == channelId }

    fun findRemoteEntry(applicationType: String): ApplicationManagerModelRemoteEntry? =
        remoteEntries.firstOrNull { it.applicationType == applicationType }

    /** What the user sees of the model; [pending] holds the actions running on the tools. */
    fun toJSON(pending: ApplicationPendingActions): ModelJson =
        ModelJson(
            localEntries.map { ItemJson(it.localItem.feedItem, it.channelId, it.customName, it.settingsModel, pending.isUnderProgress(it.channel)?.state?.value) },
            remoteEntries.map { it.toJSON() },
        )

    /** How many installed channels have an update to offer. */
    fun getDefaultUpdatesCount(): Int = localEntries.count { it.getDefaultUpdateItem() != null }
}
