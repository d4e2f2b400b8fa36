/*
 * Describes a build on this machine and where its files are. Most members read through to the feed
 * item or the channel. The companion builds items of both kinds and names the feed-item file kept
 * in an installed build's folder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.compareBuilds
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonObject
import java.io.File

/** The part of a local build that the IntelliJ settings work on. */
interface LiteLocalFeedItem {
  val feedItem: RemoteFeedItem
  val applicationDir: File
}

/**
 * A build that is on this machine: installed by this program into [installDir] (its feed item
 * JSON kept there) or detected on disk, in a [channel].
 *
 * @property applicationDir the application itself; on macOS the application bundle under [installDir]
 * @property uninstaller the command that uninstalls a detected application, when it has one
 * @property customName the name shown for the build; empty to use the product's name
 */
data class LocalFeedItem(
  override val feedItem: RemoteFeedItem,
  val installDir: String,
  override val applicationDir: File,
  val channel: LocalChannel,
  val uninstaller: String? = null,
  val customName: String = "",
  val runAsAdministrator: Boolean = false,
) : LiteLocalFeedItem {
  /**
   * These are read from the feed item and the channel on each access, so a copy with another feed
   * item or channel answers for the new one.
   */
  val applicationType: String get() = feedItem.applicationType
  val build: String get() = feedItem.build
  val channelId: String get() = channel.channelId
  val isDetected: Boolean get() = channel.isDetected
  /**
   * Always the opposite of isDetected.
   */
  val isInstalled: Boolean get() = !channel.isDetected

  /** Base name of the OS links (shortcuts, launchers) of the build. */
  val itemLinkName: String get() = feedItem.presentableFullName

  /**
   * The feed-item JSON file inside installDir.
   */
  fun getFeedItemFile(): File = getFeedItemFile(installDir)

  /**
   * Checks the disk on every call, so a build whose application folder was removed becomes
   * invalid.
   */
  fun isValid(): Boolean = feedItem.isValid() && applicationDir.exists()

  /**
   * Compares absolute paths, so a relative path and its absolute form match; symbolic links are
   * not resolved.
   */
  fun isEqualByInstallDir(other: LocalFeedItem): Boolean = File(installDir).absoluteFile == File(other.installDir).absoluteFile

  /**
   * Returns a changed copy and leaves this item as it is.
   */
  fun withRunAsAdministrator(runAsAdministrator: Boolean): LocalFeedItem = copy(runAsAdministrator = runAsAdministrator)

  /**
   * For example, "App 1.2 [release] at /opt/app".
   */
  override fun toString(): String = "${feedItem.applicationType} ${feedItem.build} [${channel.channelId}] at $installDir"

  companion object {
    /** Name of the file holding the feed item of an installed build, in the build's directory. */
    private const val FEED_ITEM_FILE_NAME = "feed-item.json"

    /**
     * Both overloads give the same file for the same folder, whether the folder is passed as text
     * or as a File.
     */
    fun getFeedItemFile(buildDir: String): File = File(buildDir, FEED_ITEM_FILE_NAME)

    fun getFeedItemFile(buildDir: File): File = File(buildDir, FEED_ITEM_FILE_NAME)

    /** Newest build first. */
    val compareByVersion: Comparator<LocalFeedItem> = Comparator { a, b -> compareBuilds(b.build, a.build) }

    /** A build installed by this program into [buildDir]. */
    fun localApplication(feedItem: RemoteFeedItem, buildDir: String, applicationDir: String, channel: LocalChannel): LocalFeedItem =
      LocalFeedItem(feedItem, buildDir, File(applicationDir), channel)

    /** An application found on disk at [installLocation]; [installOptions] is its uninstall command. */
    fun detectedApplication(
      feedItem: RemoteFeedItem,
      installLocation: String,
      channel: LocalChannel,
      installOptions: String?,
      displayName: String? = null,
    ): LocalFeedItem = LocalFeedItem(feedItem, installLocation, File(installLocation), channel, installOptions, displayName ?: "")

    /** Same, from the feed item's JSON. */
    fun detectedApplication(feedItem: JsonObject, installLocation: String, channel: LocalChannel, installOptions: String?): LocalFeedItem =
      detectedApplication(jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), feedItem), installLocation, channel, installOptions)
  }
}
