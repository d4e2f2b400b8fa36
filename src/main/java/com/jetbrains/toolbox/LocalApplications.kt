/*
 * Tracks the applications installed on this machine and runs the actions that change them.
 * Install, uninstall, build removal and clean-up each wrap an action object. updateLocalFeed
 * reloads the installed items and the detected items into state flows. After its first pass it
 * opens a semaphore, so callers of awaitInitialDetection can continue. allocNewChannel reserves a
 * free channel directory and lists it as installing until that install's progress finishes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class LocalApplications(
  private val localFeed: LocalApplicationsFeed,
  private val detectedFeed: DetectedApplicationsFeed,
  private val downloadManager: DownloadManager,
  private val appSettings: ChannelSettingsManager,
  private val accountManager: AccountManager
) :
  LocalFeedItemsProvider,
  LocalChannelProvider,
  CoroutineScope {

  companion object {
    /**
     * Applied cyclically: character i uses mask[i % 7].
     */
    private val mask = intArrayOf(76, 15, 18, 5, 53, 84, 23)

    /**
     * Built once when the companion loads; the class reads log text and the channel id prefix from
     * it by index.
     */
    private val strings: Array<String> = decodeStrings()

    // Each packed table holds length-prefixed entries; the first entry's length is given separately.
    private fun decodeStrings(): Array<String> {
      val decoded = ArrayList<String>(32)
      // Each table has its own key. After each entry, the character at start gives the next
      // entry's length and is skipped.
      for ((key, packed, firstLength) in listOf(Triple(42, "", 13), Triple(117, "", 3))) {
        var start = 0
        var length = firstLength
        while (true) {
          decoded += decode(key, prepare(packed.substring(start, start + length)))
          start += length
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      return decoded.toTypedArray()
    }

    private fun prepare(encoded: String): CharArray {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        // One-character entries get an extra xor with 0x17 before the key pass.
        chars[0] = (chars[0].code xor 0x17).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The per-character key is key xor mask[i % 7]; with key 42 at i = 8 that is 42 xor 15 =
        // 37.
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Deletes the channel directory only if it exists, is a directory and lists at least one
     * entry; a missing or empty directory, or a null listing, is left alone.
     */
    fun cleanupOldChannel(channel: LocalChannel) {
      val channelDir = channel.channelDirectory
      if (channelDir.exists() && channelDir.isDirectory) {
        val fileList = channelDir.list()
        if (fileList != null && fileList.isNotEmpty()) {
          removeDirectoryRecursive(channelDir)
        }
      }
    }
  }

  /**
   * One LocalChannel per directory. The first getChannel call for a directory fixes its flags for
   * later lookups.
   */
  private val myLocalChannels = mutableMapOf<File, LocalChannel>()

  private val myLocalItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())
  override val localItems: StateFlow<List<LocalFeedItem>> = myLocalItems.asStateFlow()

  private val myDetectedItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())
  override val detectedItems: StateFlow<List<LocalFeedItem>> = myDetectedItems.asStateFlow()

  private val myInstallingItems = MutableStateFlow(mapOf<LocalChannel, RemoteFeedItem>())
  override val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>> =
    myInstallingItems.asStateFlow()

  /**
   * Starts with no free permit, so awaitInitialDetection suspends until updateLocalFeed releases
   * it.
   */
  private val myFirstDetectionLock = Semaphore(1, acquiredPermits = 1)
  /**
   * SupervisorJob keeps one failing launched coroutine from cancelling the others.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  suspend fun install(
    installItem: InstallItem,
    channel: LocalChannel,
    progress: ActionProgress,
    activationHandlers: List<ApplicationHandler>,
  ): Pair<LocalFeedItem, PatchOutcome?> {
    val remoteItem = installItem.remoteItem
    val installDir = localFeed.getInstallDir(channel.channelId, remoteItem)

    if (!installDir.exists()) {
      Logger.info(strings[5] + installDir)
      installDir.mkdirs()
    }

    val feedItemFile = LocalFeedItem.getFeedItemFile(installDir)
    val action = ApplicationInstallerAction(
      remoteItem,
      installItem.patches,
      installDir,
      feedItemFile,
      progress,
      downloadManager,
      accountManager,
      activationHandlers,
    )

    val result = action.start()

    // A failed outcome goes to errorResult with the action's error text before the feed item is
    // re-read.
    if (result.details == InstallOutcome.FAILED) {
      errorResult(result.errorString)
    }

    // Re-reads the installed item from its install directory; any Throwable becomes errorResult
    // with the message appended.
    val localItem = try {
      localFeed.refreshItem(channel, installDir, remoteItem)
    } catch (e: Throwable) {
      errorResult(strings[28] + e.message, e)
    }

    return localItem to result.patchDetails
  }

  suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
    Logger.info(strings[0] + item)
    ApplicationUninstallAction(item, progress).start()
  }

  suspend fun removeBuild(
    item: LocalFeedItem,
    progress: ActionProgress,
    beforeRemove: suspend () -> Unit = {},
  ) {
    Logger.info(strings[7] + item)
    ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
  }

  suspend fun cleanUp(
    items: List<LocalFeedItem>,
    progress: ActionProgress,
    latestDirs: List<File>,
    beforeRemove: suspend (LocalFeedItem) -> Unit,
  ) {
    ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress).start()
  }

  /**
   * Returns the action without starting it.
   */
  fun run(item: LocalFeedItem) = ApplicationRunAction(item, appSettings)

  override fun getChannel(
    dir: File,
    applicationId: String,
    channelId: String,
    detected: Boolean,
  ): LocalChannel = myLocalChannels.computeIfAbsent(dir) {
    LocalChannel(detected, dir, applicationId, channelId, false)
  }

  fun updateLocalFeed() {
    Logger.debug(strings[21])

    try {
      val newLocalItems = localFeed
        .fetchLocalItems(this)
        .sortedWith(LocalFeedItem.compareByVersion)

      // Keeps the old list instance when the contents are deep-equal, so collectors see no new
      // emission.
      myLocalItems.updateAndGet {
        if (newLocalItems.deepEquals(it)) {
          return@updateAndGet it
        } else {
          return@updateAndGet newLocalItems
        }
      }
    } catch (e: Throwable) {
      Logger.error(e, strings[29])
    }

    // Runs after the installed-items pass, even if that pass failed, so waiters do not wait for
    // detection. The permit check, plus the ignored IllegalStateException, keeps repeated calls
    // from failing once the permit is already free.
    if (myFirstDetectionLock.availablePermits == 0) {
      try {
        myFirstDetectionLock.release()
      } catch (e: IllegalStateException) {
      }
    }

    try {
      // Drops detected apps that already have a feed item file. On macOS it also drops apps whose
      // parent directory holds a particular entry.
      val detectedItems = detectedFeed
        .detectedItems(this)
        .filterNot { item ->
          item.getFeedItemFile().exists() || (OS.isMac && (item.applicationDir.parentFile / strings[8]).exists())
        }
        .sortedWith(LocalFeedItem.compareByVersion)

      myDetectedItems.updateAndGet {
        if (detectedItems.deepEquals(it)) {
          return@updateAndGet it
        } else {
          return@updateAndGet detectedItems
        }
      }
    } catch (e: Throwable) {
      Logger.error(e, strings[14])
    }
  }

  /**
   * Tries suffixes 0 to 64 (65 ids) on a fixed prefix. It skips ids used by installed items of the
   * same application type and ids of same-type installs in progress. For example, if 0 and 1 are
   * installed and 2 is installing, it picks 3.
   */
  fun allocNewChannel(
    item: InstallItem,
    progress: ActionProgress,
  ): LocalChannel {
    val applicationType = item.remoteItem.applicationType

    val previousIds = localItems
      .value
      .filter { applicationType == it.feedItem.applicationType }
      .map { it.channelId }
      .toSet()

    for (id in 0..64) {
      val channelId = strings[30] + id

      if (channelId !in previousIds) {
        val alreadyInstalling = myInstallingItems.value.keys.any { inst ->
          inst.applicationType == item.remoteItem.applicationType && inst.channelId == channelId
        }

        if (!alreadyInstalling) {
          val channelDir = localFeed.getChannelDir(applicationType, channelId)
          channelDir.mkdirs()
          val channel = LocalChannel(false, channelDir, applicationType, channelId, true)

          // Registered before returning, so a concurrent allocation skips this id. The launched
          // coroutine removes it once progress finishes.
          myInstallingItems.update { it + (channel to item.remoteItem) }

          launch {
            progress.awaitFinish()
            myInstallingItems.update { it - channel }
          }

          // Clears leftovers only when the directory is non-empty; the mkdirs above leaves a fresh
          // directory empty.
          cleanupOldChannel(channel)

          return channel
        }
      }
    }

    // Reached only when all 65 ids are taken.
    Logger.error(strings[9] + item.toDebugString() + strings[23] + previousIds)

    throw Exception(strings[11])
  }

  /**
   * Takes and immediately returns the permit, so once it has been released, every later call
   * passes straight through.
   */
  suspend fun awaitInitialDetection() = myFirstDetectionLock.withPermit {}

  /**
   * Matches by channel directory, not by LocalChannel identity.
   */
  override fun isInstalling(channel: LocalChannel) = myInstallingItems.value.keys.any { it.channelDirectory == channel.channelDirectory }
}
