/*
 * Immutable model entries for the application manager: one for a tool installed on this machine
 * and one for a tool offered by the feed. The local entry forwards its identity fields to
 * localItem and chooses among builds worked out beforehand. The remote entry searches its feed
 * builds to make an InstallItem. findActivateItem returns null when no installed build has the
 * install directory the subitem names.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.ItemJson
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem

/**
 * One tool on this machine (one channel) in the application manager's model, with what the model
 * worked out for it: its builds, settings and the builds it can update, roll back or downgrade to.
 */
data class ApplicationManagerModelLocalEntry(
    /** The build in use. */
    val localItem: LocalFeedItem,
    /** Feed item of [localItem], the build that an update starts from. */
    val rootItem: RemoteFeedItem,
    val settings: ChannelSettings,
    val settingsModel: ToolSettingsModel = ToolSettingsModel(),
    /** Every build of the channel on disk, newest first. */
    val installedItems: List<LocalFeedItem> = listOf(localItem),
    /** The previous build, still on disk, that a rollback returns to. */
    val instantRollbackItem: LocalFeedItem? = null,
    /** An older build from the feed to downgrade to. */
    val downgradeItem: InstallItem? = null,
    /** The update that the channel's filter lets through. */
    val defaultUpdateItem: InstallItem? = null,
    /** The newest update, whatever the channel's skipped builds. */
    val forcedUpdateItem: InstallItem? = defaultUpdateItem,
    /** A tool from an older layout that the program no longer manages fully. */
    val legacy: Boolean = false,
) {
    /**
     * These identity fields always come from the build in use, not from rootItem.
     */
    val applicationType: String get() = localItem.applicationType
    val channelId: String get() = localItem.channelId
    val channel: LocalChannel get() = localItem.channel
    val isDetected: Boolean get() = localItem.isDetected

    /** The name the user gave the tool, empty when there is none. */
    val customName: String
        get() = settings.customName?.takeIf { it.isNotEmpty() } ?: localItem.customName

    fun isLegacy(): Boolean = legacy

    /**
     * With force the newest update is returned. forcedUpdateItem defaults to defaultUpdateItem, so
     * both calls agree unless the constructor got a different forced item.
     */
    fun getDefaultUpdateItem(force: Boolean = false): InstallItem? = if (force) forcedUpdateItem else defaultUpdateItem

    /** The build to start: the one named by [subitem], else the build in use. */
    fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? =
        if (subitem == null) localItem else installedItems.firstOrNull { it.installDir == subitem.path }
}

/** A tool of the feed, with its builds, in the application manager's model. */
data class ApplicationManagerModelRemoteEntry(
    /** The newest build that is offered. */
    val rootItem: RemoteFeedItem,
    /** Every build of the tool in the feed, newest first. */
    val remoteItems: List<RemoteFeedItem> = listOf(rootItem),
) {
    /**
     * Taken from the newest offered build.
     */
    val applicationType: String get() = rootItem.applicationType

    /** The install of [build] of [applicationType], into [channel] or a new channel when it is null. */
    fun findInstallItem(channel: LocalChannel?, applicationType: String, build: String): InstallItem? =
        remoteItems.firstOrNull { it.applicationType == applicationType && it.build == build }
            ?.let { InstallItem(channel, it, null) }

    /**
     * Only rootItem goes into the JSON; the other builds in remoteItems are left out.
     */
    fun toJSON(): ItemJson = ItemJson(rootItem)
}
