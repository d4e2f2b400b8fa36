/*
 * Combines the installed and detected builds with the filtered remote feed into an
 * ApplicationManagerModel. Local builds are grouped by channel, and buildLocalEntry turns each
 * channel into one entry. It reads the channel's history and settings, picks the candidate remote
 * builds, and works out the updates, the downgrade and the settings sections. The local entries
 * are then put in the user's saved order, and the remote items are grouped into one entry per
 * application type.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.compareBuilds
import org.tinylog.kotlin.Logger

/**
 * Works out the [ApplicationManagerModel] from the builds on this machine and the remote feed: for
 * every channel its active build, settings, and the builds it can update, roll back or downgrade to;
 * for every application of the feed its builds. Installed channels come in the user's order.
 */
class ApplicationManagerModelBuilder(
    private val settingsManager: SettingsManager,
    private val channelSettingsManager: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val localApplications: LocalFeedItemsProvider,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
) {

    suspend fun build(remoteFeed: RemoteFeed, filters: ApplicationFilters): ApplicationManagerModel {
        // Filtered once here, so neither the local candidates nor the remote entries see an
        // excluded type.
        val remoteItems = remoteFeed.items.filter { filters.accept(it.applicationType) }
        val installed = localApplications.localItems.value
        val detected = localApplications.detectedItems.value
        val patches = ApplicationPackagePatchesGraph(installed, remoteFeed.patches)

        // Each channel's builds are sorted by version before use. A channel that throws is logged
        // and left out, so one broken channel does not empty the list.
        val localEntries = (installed + detected)
            .filter { filters.accept(it.applicationType) }
            .groupBy { it.channel }
            .mapNotNull { (channel, items) ->
                try {
                    buildLocalEntry(channel, items.sortedWith(LocalFeedItem.compareByVersion), remoteItems, patches)
                } catch (e: Throwable) {
                    Logger.error(e, "Could not build the model entry of $channel")
                    null
                }
            }

        val ordering = settingsManager.settings.value.ordering.local
        // Channels absent from the saved order get Int.MAX_VALUE and go last, keeping their
        // grouped order because sortedBy is stable. With the order [B, A] and entries A, C, B, the
        // result is B, A, C.
        val sortedLocal = localEntries.sortedBy { entry ->
            ordering.indexOf(entry.channel.toApplicationIdAndChannel()).let { if (it < 0) Int.MAX_VALUE else it }
        }

        val remoteEntries = remoteItems
            .groupBy { it.applicationType }
            .map { (_, items) ->
                val sorted = items.sortedWith(RemoteFeedItem.compareByVersion)
                // groupBy never yields an empty group, so first() always finds an item; the entry
                // shows the first item in compareByVersion order.
                ApplicationManagerModelRemoteEntry(sorted.first(), sorted)
            }

        return ApplicationManagerModel(sortedLocal, remoteEntries)
    }

    private suspend fun buildLocalEntry(
        channel: LocalChannel,
        items: List<LocalFeedItem>,
        remoteItems: List<RemoteFeedItem>,
        patches: ApplicationPackagePatchesGraph,
    ): ApplicationManagerModelLocalEntry {
        val history = historyHolder.getHistory(channel)
        val active = history.getActiveItem(items)
        val settings = channelSettingsManager.loadChannelSettings(channel) ?: ChannelSettings()
        // A non-empty application id in the channel's filter settings overrides the type of the
        // active build.
        val applicationType = settings.filter.applicationId?.takeIf { it.isNotEmpty() } ?: active.applicationType

        val candidates = remoteItems
            .filter { it.applicationType == applicationType || applicationType in it.supersededTypes }
            .sortedWith(RemoteFeedItem.compareByVersion)

        val filter = LocalApplicationsFilter(applicationType, settings.filter.quality, settings.filter.version, settings.filter.skipped)
        // Detected channels get no update; only builds that compare above the active one are
        // considered.
        val newer = if (channel.isDetected) emptyList() else candidates.filter { compareBuilds(it.build, active.build) > 0 }
        // A build of a superseding type goes into a new channel, which the old one is replaced by
        fun toInstall(item: RemoteFeedItem) = InstallItem(channel.takeIf { item.applicationType == active.applicationType }, item, patches.select(item))
        // The default update must be accepted by the filter. The forced one may also be a skipped
        // build, and only declined builds are passed over, so a forced update can exist where no
        // default one does.
        val defaultUpdate = newer.firstOrNull { filter.accept(it) == AcceptionLevels.ACCEPTED }?.let(::toInstall)
        val forcedUpdate = newer.firstOrNull { filter.accept(it) != AcceptionLevels.DECLINED }?.let(::toInstall)

        // A build from the channel's history is preferred as the downgrade when it is among the
        // older candidates; otherwise the first older build the filter does not decline is used.
        // Detected channels get none, and a downgrade never uses a patch.
        val rollbackBuild = history.getRollbackItem()?.build
        val older = candidates.filter { compareBuilds(it.build, active.build) < 0 }
        val downgrade = if (channel.isDetected) null else
            (older.firstOrNull { it.build == rollbackBuild } ?: older.firstOrNull { filter.accept(it) != AcceptionLevels.DECLINED })
                ?.let { InstallItem(channel, it, null) }

        val settingsModel = ToolSettingsModel()
        // A failing provider is logged and skipped, and the sections from the other providers stay
        // in the model.
        for (provider in settingsModelSectionProviders) {
            try {
                provider.generateModelSettingsSection(active, settingsModel)
            } catch (e: Throwable) {
                Logger.error(e, "Could not fill the settings of $active")
            }
        }

        return ApplicationManagerModelLocalEntry(
            localItem = active,
            rootItem = active.feedItem,
            settings = settings,
            settingsModel = settingsModel,
            installedItems = items,
            instantRollbackItem = history.getInstantRollbackItem(items),
            downgradeItem = downgrade,
            defaultUpdateItem = defaultUpdate,
            forcedUpdateItem = forcedUpdate,
        )
    }
}
