package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.tinylog.kotlin.Logger


/**
 * The builds of Fleet: several versions live side by side, each in its own channel; a link names the
 * version it needs, which is installed on demand, and only the newest builds are kept.
 */
class FleetManager(
  private val applicationManager: ApplicationManager,
  private val locals: LocalFeedItemsProvider,
  private val remote: RemoteApplications,
  private val channelSettingsManager: ChannelSettingsManagerBase,
) {
  private fun matches(item: RemoteFeedItem, version: String) =
    item.applicationType == FLEET_APPLICATION_TYPE && (item.version == version || item.build == version)

  private fun localBuilds() = locals.localItems.value.filter { it.applicationType == FLEET_APPLICATION_TYPE }

  private fun remoteBuilds() = remote.remoteFeed.value.items.filter { it.applicationType == FLEET_APPLICATION_TYPE }

  fun findRequiredBuild(version: String): LocalFeedItem? = localBuilds().firstOrNull { matches(it.feedItem, version) }

  /** The channel that [version] is being installed into, if an install runs. */
  fun getInstalling(version: String): LocalChannel? =
    locals.installingItems.value.entries.firstOrNull { (_, item) -> matches(item, version) }?.key

  fun getRemote(version: String): RemoteFeedItem? = remoteBuilds().firstOrNull { matches(it, version) }

  fun isAnyLocalBuildExists(): Boolean = localBuilds().isNotEmpty()

  fun isAnyRemoteBuildExists(): Boolean = remoteBuilds().isNotEmpty()

  fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

  suspend fun install(version: String) {
    val item = getRemote(version) ?: return
    applicationManager.installApplication(item.applicationType, item.build).onFailure {
      Logger.warn(it, "Could not install Fleet $version")
    }
  }

  /** Uninstalls the builds beyond the newest [BUILDS_NUMBER_TO_SAVE], never the one of [version]. */
  suspend fun removeOldBuilds(version: String) {
    val builds = localBuilds().filter { it.isInstalled }.sortedWith(LocalFeedItem.compareByVersion)
    for (item in builds.drop(BUILDS_NUMBER_TO_SAVE)) {
      if (matches(item.feedItem, version)) continue
      try {
        applicationManager.uninstallApplication(item.applicationType, item.channelId)
      } catch (e: Throwable) {
        Logger.warn(e, "Could not remove the old Fleet build $item")
      }
    }
  }
}

