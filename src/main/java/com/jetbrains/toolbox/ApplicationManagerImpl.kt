/*
 * Manages locally installed tools: installing, updating, downgrading, rolling back, uninstalling,
 * launching, purging old builds, and routing activation URIs to the right tool. Most actions
 * follow the same path: an entry is looked up in modelHolder.model, a pending action is obtained
 * from pending.subscribe (a null result aborts the action), the work is done through locals,
 * channel settings are written through channelSettingsManager, and every activationHandlers entry
 * is told through notifyApplication. Outcomes are reported as user notifications and as statistics
 * records whose stage and result strings, like all log and translation texts here, are read by
 * index from the companion's messages table. The public _state flow is recomputed from the model
 * and pending progress by collectors started in init, and reorderTools also writes it directly.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.Activation
import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.AdditionalStepSettings
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.fus.Fus.Counters.Extension
import com.jetbrains.toolbox.fus.Fus.Counters.ToolAction
import com.jetbrains.toolbox.i18n.getI18n
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.util.onChange
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Random
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Central class that is responsible for application management. Basically it represents data abstraction for the application manger
 * section.
 *
 * Coroutines share a SupervisorJob, so one failing child doesn't cancel the others.
 */
class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val projectsManager: ProjectsManagerImpl,
    internal val localApplicationsHistoryHolder: LocalApplicationsHistoryHolder,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    internal val progressManager: ProgressManager,
    internal val pending: ApplicationPendingActions,
    private val channelSettingsManager: ChannelSettingsManager,
    internal val settingsManager: SettingsManagerImpl,
    internal val storageManager: StorageManagerImpl,
    private val downloadManager: DownloadManager,
    private val osLinks: OSLinks,
    private val activationHandlers: List<ApplicationHandler>,
    private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
    internal val statisticsManager: StatisticsManagerImpl,
    private val snackbarManager: SnackbarManager,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val accountManager: AccountManager,
    private val applicationRefresher: ApplicationsRefresher,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    /**
     * Holds the decoded string tables, the handler array and a static filter helper shared by
     * every instance of the manager.
     */
    companion object {
        /**
         * Assigned once in the companion init to a one-slot array, before the string table is
         * decoded; uninstallApplication, downgradeApplication, the scheduled task and
         * applicationHandlers() read it.
         */
        private var applicationHandlers: Array<ApplicationHandler?>? = null

        /** The handlers registered so far, or null before any; other classes only read them. */
        fun applicationHandlers(): Array<ApplicationHandler?>? = applicationHandlers
        /**
         * Every log text, error text, statistics stage and translation key used by the manager is
         * read from this array by a fixed index, so the indices used below must stay in step with
         * the order in which the init fills it.
         */
        private val messages: Array<String>

        // Decodes the packed string table in two passes over the encoded sources
        init {
            // One slot per decoded message; count is the next free slot and grows by one for each
            // chunk decoded.
            val decoded = arrayOfNulls<String>(231)
            var count = 0
            // The handler array is created and published before the decoding loop runs.
            val handlers = arrayOfNulls<ApplicationHandler>(1)
            // source, length, chunkLength and offset walk a length-prefixed encoding: the
            // character before each chunk gives that chunk's length through its char code, and
            // offset points at that prefix character.
            var source = ""
            var length = "".length
            // The length of the very first chunk comes from this literal rather than from a prefix
            // character in the source.
            var chunkLength = '\u0003'.code
            // Starting at -1 lets the increment at the top of each pass land on the first chunk
            // character.
            var offset = -1
            applicationHandlers = handlers
            // Each pass of the outer loop decodes one chunk of the first source; after the first
            // source runs out, the inner loop takes over and stays on the second source until it
            // is exhausted too.
            outer@ while (true) {
                var key = 74
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                // -1 marks chunks from the first source; 0 marks chunks from the second source and
                // selects the branch that ends the whole decoding at the end of its input.
                var stage = -1
                while (true) {
                    val value = decodeScheduleMessage(key, scheduleMessageChars(chunk))
                    // Both branches store the decoded chunk and skip past it; they differ only in
                    // what happens once the current source has no more input.
                    when (stage) {
                        0 -> {
                            decoded[count++] = value
                            offset += chunkLength
                            // When more input remains, the character at offset is the length
                            // prefix of the next chunk.
                            if (offset < length) {
                                chunkLength = source[offset].code
                            } else {
                                // The end of the second source completes the table and leaves both
                                // loops.
                                break@outer
                            }
                        }
                        else -> {
                            decoded[count++] = value
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = source[offset].code
                                // Back to the outer loop, which re-arms key 74 and stage -1 for
                                // the next chunk of the first source.
                                continue@outer
                            }
                            // The first source is exhausted; the state is reset to the second
                            // source, and its first chunk length again comes from a literal.
                            source = ""
                            length = "".length
                            chunkLength = '\''.code
                            offset = -1
                        }
                    }
                    // Falls through to read the next chunk with the second key; in stage 0 the
                    // inner loop repeats from here without returning to the outer loop.
                    key = 4
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            // The unchecked cast treats the array as non-null strings, which holds only when the
            // loop has filled every slot it is later read from.
            @Suppress("UNCHECKED_CAST")
            messages = decoded as Array<String>
        }

        // Messages logged by the scheduled maintenance task, kept encoded and decoded on load
        private val scheduleMessages: Array<String> = run {
            // Three messages for the scheduled maintenance task, decoded with the same
            // length-prefixed walk but a single source and the key 90.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '9'.code
            var index = -1
            // index is advanced past the prefix character, the chunk is decoded, then index moves
            // past the chunk onto the next prefix or the end.
            while (true) {
                index++
                decoded[count++] = decodeScheduleMessage(90, scheduleMessageChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index].code
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /**
         * Turns a chunk into a mutable char array; a single-character chunk gets an extra XOR with
         * 0x12 on its only character before the common pass runs.
         */
        private fun scheduleMessageChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x12).toChar()
            }
            return cs
        }

        /**
         * XORs each character with the key combined with a mask that cycles by position modulo 7;
         * for example, at position 8 the remainder is 1, so the character is XORed with key xor
         * 77. The result is interned, so equal texts share one String instance.
         */
        private fun decodeScheduleMessage(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 93
                    1 -> 77
                    2 -> 19
                    3 -> 19
                    4 -> 83
                    5 -> 120
                    else -> 18
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }

        // Entries whose activation lists the given application type (case-insensitive) as dominated.
        fun findDominatingActivationItem(items: List<ApplicationManagerModelLocalEntry>, applicationType: String): List<ApplicationManagerModelLocalEntry> {
            // Entries without an activation block or without a dominates list never match; the
            // filter keeps the model's order, so callers that take the first element get the
            // earliest matching entry.
            return items.filter { entry ->
                val activation: Activation? = entry.localItem.feedItem.activation
                activation?.dominates?.any { applicationType.equals(it, ignoreCase = true) } ?: false
            }
        }
    }

    /**
     * Exposed straight from the refresher, so its value changes only when the refresher updates
     * it.
     */
    override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = applicationRefresher.checkingForUpdates

    /**
     * Written by the two collectors in init and directly by reorderTools; the next model or
     * progress emission overwrites whatever reorderTools put there.
     */
    internal val _state = MutableStateFlow(ModelJson())

    val state = _state.asStateFlow()

  /**
   * Fired by installApplication when a required license agreement has not been accepted; the UI
   * side receives it through askToAcceptLicenseAgreement.
   */
  private val emitAskToAcceptLicenseAgreement = Signal<ToolAndItem>()

  val askToAcceptLicenseAgreement: Slot<ToolAndItem> get() = emitAskToAcceptLicenseAgreement.slot

  /**
   * Minimum gap between two activation calls; a call closer than this (plus up to 99 ms of jitter)
   * to the previous one is always rejected by isDDoSAttack.
   */
  private val criticalGapMs = 5000L // 5 seconds
  /**
   * Counts calls that arrived inside the current adaptive window; reset once a call arrives after
   * five windows of quiet.
   */
  private var suspiciousCalls = 0
    /**
     * Starts at the epoch, so the first activation is never counted as too frequent.
     */
    private var lastActivatedAt = Instant.EPOCH
  /**
   * Adaptive window; doubled on each rejected call and reset to about 10 to 18 seconds after an
   * accepted one.
   */
  private var timeToNextActivationMs = criticalGapMs

    // Serializes reordering so that model and ordering settings are updated together
    private var myReorderLock = Mutex()

    /**
     * Four long-running coroutines and one scheduled task are started here, all on the class's
     * coroutine context unless a context is given.
     */
    init {
        launch {
            // Recomputes the JSON status from the current model and pending actions each time the
            // model emits.
            modelHolder.model.collectLatest { _state.value = applicationStatuses }
        }
        launch {
            // The merge means a progress change from pending also triggers a recompute, so the UI
            // sees running actions without waiting for a model change.
            val modelJsonAndProgress = merge(modelHolder.model, pending.pendingProgress)
            modelJsonAndProgress.collectLatest { _state.value = applicationStatuses }
        }

        // Periodic maintenance: refresh the list only on an unrestricted connection, then always
        // purge old builds in scheduled mode and clean the download directory.
        backgroundTaskScheduler.schedule {
            Logger.info(scheduleMessages[1])

            if (Win32Integration.isUnrestrictedConnection()) {
                scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
                // the skip message is also logged when no handlers are set
                if (applicationHandlers == null) {
                    Logger.info(scheduleMessages[0])
                }
            } else {
                Logger.info(scheduleMessages[0])
            }

            // Passing true keeps the configured number of versions per channel rather than only
            // one.
            purgeOldVersions(true)

            // cleanup download dir
            downloadManager.cleanupDownloadDirectory(false)
        }

        launch(SupervisorJob() + Dispatchers.IO) {
            // debounce(1000L) folds a burst of authentication events arriving within a second into
            // one forced refresh, and collectLatest drops a refresh still running when a newer
            // event arrives.
            accountManager.authEvent.debounce(1000L).collectLatest {
                applicationRefresher.refreshApplications(ModelUpdateReason.Force)
            }
        }

        launch {
            // Only a change of the global auto-update flag is propagated; other settings changes
            // are ignored by this collector.
            onChange(settingsManager.settings) { old, new ->
                // "Update all automatically" switched in the settings applies to every installed tool.
                if (old.tools.updateAllAutomatically != new.tools.updateAllAutomatically) setAutoUpdateAllTools(new.tools.updateAllAutomatically)
            }
        }
    }


  /**
   * Computed on every read from the current model and pending actions; nothing is cached.
   */
  internal val applicationStatuses: ModelJson
    get() = modelHolder.model.value.toJSON(pending)

  /**
   * Read from the current model on every access.
   */
  val updatesCount: Int
    get() = modelHolder.model.value.getDefaultUpdatesCount()

  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    applicationRefresher.scheduleApplicationsListRefresh(reason)
  }

  /**
   * A missing entry or a missing activation item is reported to the user and ends the call; a
   * failure while starting the tool is logged and shown, never rethrown.
   */
  override suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?) {
    val localApplicationInfoEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    if (localApplicationInfoEntry == null) {
      Logger.error("${messages[213]}$applicationType $channelId")
      notifications.showErrorMessage(messages[112])
      return
    }
    // subitem selects which item of the entry to activate; a null subitem leaves the choice to
    // findActivateItem.
    val item = localApplicationInfoEntry.findActivateItem(subitem)
    if (item == null) {
      Logger.error("${messages[204]}$item")
      notifications.showErrorMessage(messages[53])
      return
    }

    Logger.info("${messages[135]}$item")
    val localItemImpl = locals.run(item)
    try {
      localItemImpl.startActivateFrame()
      Logger.info("${messages[215]}$item")
    } catch (e: Throwable) {
      Logger.warn(e, "${messages[14]}$item${messages[201]}${e.message}")
      notifications.showErrorMessage(i18n.tr(messages[205], item.feedItem.presentableFullNameAndVersion, e.message))
    }
  }

    // Creates a progress, finds the remote entry and install item, asks for a license when
    // needed, installs the item, and reports the outcome as a Result.
    override suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem> = progressManager.createProgress(
        i18n.tr(messages[122]), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
        val entry = modelHolder.model.value.findRemoteEntry(applicationType)

        // Every failure below returns a Result.failure rather than throwing, and the progress
        // created above is closed by use on every path.
        if (entry == null) {
            notifications.showErrorMessage(messages[66])
            return@use Result.failure(IllegalStateException(messages[66]))
        }

        // The null first argument means no existing channel is given, so doInstallItem later
        // allocates a new one.
        val item = entry.findInstallItem(null, applicationType, build)

        if (item == null) {
            val err = i18n.tr(messages[16])
            notifications.showErrorMessage(err)
            val errMsg = messages[181] + applicationType + " " + build
            Logger.error(errMsg)
            return@use Result.failure(IllegalStateException(errMsg))
        }

        // A required agreement that has not been accepted stops the install before anything is
        // downloaded; the UI is asked through the signal, and a later call succeeds once
        // acceptLicenseAgreement has stored the same fullHtml.
        val licenseAgreement = item.remoteItem.licenseAgreement
        if (licenseAgreement?.required == true && !storageManager.isLicenseAgreementAccepted(
                licenseAgreement.fullHtml
            )
        ) {
            emitAskToAcceptLicenseAgreement.invoke(ToolAndItem(entry.toJSON(), item.remoteItem))
            return@use Result.failure(IllegalStateException(messages[28]))
        }
        // The start record and the later finish record share progress.id, so the two can be
        // matched.
        this.logInstallTool(
            stage = messages[79], id = progress.id,
            tool = item.remoteItem.applicationType,
            build = item.remoteItem.build)

        try {
            val installedItem = doInstallItem(item, progress)

            // The root item's major version is the stable one; initChannelSettings toggles the
            // version filter when the installed item's major version is older than it.
            val stableVersion = entry.rootItem.majorVersion

            val settings = settingsManager.settings.value

            initChannelSettings(installedItem, stableVersion, settings.tools.updateAllAutomatically)

            this.logInstallTool(
                stage = messages[165], id = progress.id,
                tool = item.remoteItem.applicationType,
                build = item.remoteItem.build,
                result = messages[89])
            // Launched so the list refresh does not delay returning the result.
            launch {
                onApplicationInstalled(entry)
            }
            Result.success(installedItem)
        } catch (throwable: Throwable) {
            val msg = throwable.message ?: i18n.tr(messages[121])
            Logger.error(throwable, msg)
            // A cancelled progress is logged with its own result string and shows no error to the
            // user; any other failure is logged and shown.
            if (progress.state.value.isCanceled) {
                this.logInstallTool(
                    stage = messages[165], id = progress.id,
                    tool = item.remoteItem.applicationType,
                    build = item.remoteItem.build,
                    result = messages[162])
            } else {
                this.logInstallTool(
                    stage = messages[165], id = progress.id,
                    tool = item.remoteItem.applicationType,
                    build = item.remoteItem.build,
                    result = messages[116])
                notifications.showErrorMessage(msg)
            }
            Result.failure(throwable)
        } finally {
            // Runs on success, failure and cancellation, so the local feed reflects whatever was
            // left on disk.
            locals.updateLocalFeed()
        }
    }

    // Launched once an install from the list succeeded: the list is refreshed so the new tool shows.
    private suspend fun onApplicationInstalled(entry: ApplicationManagerModelRemoteEntry) {
        // The entry parameter is not read; every successful install triggers the same user-request
        // refresh.
        scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }

    /**
     * Uninstalls the local application matching the given type and channel. Falls back to detected
     * items when no local item matches and reports an error when nothing matches at all.
     */
    override suspend fun uninstallApplication(applicationType: String, channelId: String) {
        // Matches are found by application type and channel id among the managed local items.
        val handlers = applicationHandlers
        val item = locals.localItems.value.filter {
            it.applicationType == applicationType && it.channelId == channelId
        }.let {
            // without registered handlers only the first match is considered
            if (handlers == null) it.take(1) else it
        }.let {
            // With no managed match, the first detected item for the same type and channel is
            // used; with none there either, an error is shown and the call returns without
            // throwing.
            if (it.isEmpty()) locals.detectedItems.value.firstOrNull { item ->
                item.applicationType == applicationType && item.channelId == channelId
            } ?: run {
                notifications.showErrorMessage(messages[66])
                return
            }
            else localApplicationsHistoryHolder.getHistory(it.first().channel).getActiveItem(it)
        }

        Logger.info(messages[44] + item)

        // A null progress means no pending action could be started for the item; that case is
        // shown and then thrown as UninstallFailedException.
        val progress = pending.subscribe(item, i18n.tr(messages[5]), ActionProgress.ProgressType.INDETERMINATE)

        if (progress == null) {
            val reason = i18n.tr(messages[43], item.feedItem.presentableFullNameAndVersion)
            Logger.error(reason)
            notifications.showErrorMessage(reason)
            throw UninstallFailedException(messages[225])
        }

        // Both the failure and the success path refresh the local feed and close the progress
        // before leaving; a failure is rethrown as UninstallFailedException with the original
        // message or a fallback text.
        try {
            doUninstallApplication(local = item, progress = progress)
        } catch (e: Throwable) {
            val message = e.message ?: messages[170]
            locals.updateLocalFeed()
            progress.close()
            throw UninstallFailedException(message)
        }
        locals.updateLocalFeed()
        progress.close()
    }

  /**
   * Downgrade installs the older target into the same channel first and removes the current build
   * only after that succeeded; each failure step logs a statistics record under the outer progress
   * id and returns without throwing.
   */
  override suspend fun downgradeApplication(applicationType: String, channelId: String) {
    val handlers = applicationHandlers
    this.progressManager.createProgress(getI18n().tr(messages[36]), ActionProgress.ProgressType.INDETERMINATE, true).use { p ->
      val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
      if (entry == null) {
        this.notifications.showErrorMessage(messages[39])
        return
      }

      val appItem = entry.localItem
      Logger.info(messages[219] + appItem)
      // downgradeItem is chosen by the model entry; a null value means there is nothing to
      // downgrade to.
      val targetItem = entry.downgradeItem
      if (targetItem == null) {
        notifications.showErrorMessage(getI18n().tr(messages[210]))
        return
      }

      val targetName = targetItem.remoteItem.presentableFullNameAndVersion
      val productName = entry.rootItem.presentableFullNameAndVersion

      try {
        // A throw from this check aborts the downgrade before any pending action is started or
        // anything changes on disk.
        ApplicationUninstallAction.checkRunningApplications(File(appItem.installDir), true)
      } catch (e: Throwable) {
        Logger.warn(messages[96] + appItem + " " + e.message + messages[226])
        this.notifications.showErrorMessage(getI18n().tr(messages[62], productName, e.message))
        logDowngradeTool(messages[165], p.id, entry.applicationType, appItem.build, targetItem.remoteItem.build, messages[116])
        return
      }

      // The pending action is tied to the outer progress p, so both report the same operation.
      val progress = this.pending.subscribe(appItem, p)
      if (progress == null) {
        Logger.error(messages[85] + productName + messages[65] + targetName + messages[230])
        this.notifications.showErrorMessage(getI18n().tr(messages[184], productName, targetName))
        return
      }

      Logger.debug(messages[26] + targetItem)
      logDowngradeTool(messages[79], p.id, entry.applicationType, appItem.build, targetItem.remoteItem.build)
      try {
        val channel = entry.channel
        val installed: Pair<LocalFeedItem, *>

        try {
          // The target is installed into the existing channel; the second element of the returned
          // pair is not used here.
          installed = this.locals.install(targetItem, channel, progress, this.activationHandlers)
        } catch (e: Throwable) {
          if (progress.state.value.isCanceled) {
            logDowngradeTool(
              messages[165],
              p.id,
              entry.applicationType,
              appItem.build,
              targetItem.remoteItem.build,
              messages[162],
            )
          } else {
            Logger.error(e.message!!)
            logDowngradeTool(
              messages[165],
              p.id,
              entry.applicationType,
              appItem.build,
              targetItem.remoteItem.build,
              messages[116],
            )
            notifications.showErrorMessage(e.message!!)
          }

          return
        }

        val installedItem = installed.first
        Logger.debug(messages[96] + targetItem + messages[182])
        this.notifications.showInfoMessage(getI18n().tr(messages[51], targetItem.remoteItem.presentableFullNameAndVersion))

        // If removing the current build fails, the older build is already installed; the call
        // logs, notifies and returns, and onAppRollback is not called.
        try {
          this.removeBuild(appItem, progress)
        } catch (e: Throwable) {
          Logger.warn(messages[96] + appItem + messages[186] + e.message)
          this.notifications.showErrorMessage(getI18n().tr(messages[128], e.message))
          logDowngradeTool(
            messages[165],
            p.id,
            entry.applicationType,
            appItem.build,
            targetItem.remoteItem.build,
            messages[116],
          )
          return
        }

        this.localApplicationsActiveHandler.onAppRollback(appItem, installedItem, false)
        logDowngradeTool(
          messages[165],
          p.id,
          entry.applicationType,
          appItem.build,
          targetItem.remoteItem.build,
          messages[89],
        )
        // Handlers learn about the downgrade only after the old build is gone and the active item
        // has been switched.
        this.notifyApplication { handler -> handler.onDowngradedApplication(installedItem, appItem, p) }
        // Marks the removed newer build as skipped in the channel filter.
        this.skipUpdate(entry, appItem.feedItem)
      } finally {
        this.locals.updateLocalFeed()
        progress.close()
      }
    }
  }

  /**
   * Rollback installs nothing: it removes the current build and switches the active item to the
   * earlier installed item the entry names.
   */
  override suspend fun rollbackApplication(applicationType: String, channelId: String) {
    val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    if (localEntry == null) {
      notifications.showErrorMessage(messages[66])
      return
    }

    val installedItems = localEntry.installedItems
    Logger.info(messages[95] + localEntry.localItem)

    val localItem = localEntry.localItem
    val rollbackToInstallItem = localEntry.instantRollbackItem

    // Needs at least channelHistory installed items and a rollback target; for example, with
    // channelHistory 2 and only one installed build, 1 < 2 and the rollback is refused.
    if (installedItems.size < settingsManager.settings.value.channelHistory || rollbackToInstallItem == null) {
      Logger.error(messages[156])
      notifications.showErrorMessage(messages[217])
      return
    }

    val appName = localItem.feedItem.presentableFullNameAndVersion

    try {
      // A throw from this check stops the rollback before any pending action or removal and is
      // recorded as a failed rollback.
      ApplicationUninstallAction.checkRunningApplications(File(localItem.installDir), true)
    } catch (e: Throwable) {
      Logger.warn(messages[96] + localItem + " " + e.message + messages[52])
      val errorMsg = i18n.tr(messages[101],
        appName,
        e.message
      )
      notifications.showErrorMessage(errorMsg)
      logRollbackTool(
        localEntry.applicationType,
        localItem.build,
        rollbackToInstallItem.build,
        messages[116]
      )
      return
    }

    // A null result means no pending action could be started for the item; the failure is logged,
    // shown and recorded, then the call returns.
    val progress = pending.subscribe(
      localItem, i18n.tr(messages[35]),
      ActionProgress.ProgressType.INDETERMINATE
    ) ?: run {
      Logger.error(messages[175] + appName + messages[149] + installedItems.first())
      val errMsg = i18n.tr(messages[192], appName)
      notifications.showErrorMessage(errMsg)
      logRollbackTool(
        localEntry.applicationType,
        localItem.build,
        rollbackToInstallItem.build,
        messages[116]
      )
      return
    }

    // The local feed is refreshed and the progress closed on every exit from here on
    try {
      // Removal and the active-item switch share one catch: a failure in either is shown, recorded
      // as failed, and returns before handlers are told.
      try {
        removeBuild(localItem, progress)
        Logger.debug(messages[96] + localItem + messages[37])

        localApplicationsActiveHandler.onAppRollback(
          localItem, rollbackToInstallItem
        )
      } catch (e: Throwable) {
        Logger.warn(messages[96] + localItem + messages[50] + e.message)
        val errMsg = i18n.tr(messages[102], e.message)
        notifications.showErrorMessage(errMsg)
        logRollbackTool(
          localEntry.applicationType,
          localItem.build,
          rollbackToInstallItem.build,
          messages[116]
        )
        return
      }

      // Handlers are told about the rollback only after the removal and the switch both succeeded.
      notifyApplication { handler ->
        handler.applyRollback(
          rollbackToInstallItem,
          localItem, progress
        )
      }

      // The removed build is marked as skipped so the default update does not select it again.
      skipUpdate(localEntry, localItem.feedItem)

      logRollbackTool(
        localEntry.applicationType,
        localItem.build,
        rollbackToInstallItem.build,
        messages[89]
      )
    } finally {
      locals.updateLocalFeed()
      progress.close()
    }
  }


  /**
   * Without a local entry an error is shown; without a default update item the call returns
   * silently.
   */
  override suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) {
    val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    if (localEntry == null) {
      notifications.showErrorMessage(messages[66])
      return
    }

    val defaultItem = localEntry.getDefaultUpdateItem()
      ?: return

    skipUpdate(localEntry, defaultItem.remoteItem)
  }

    /**
     * The user-triggered update uses force = true when asking for the default update item, unlike
     * updateLocalApplication.
     */
    override suspend fun updateApplication(applicationType: String, channelId: String) {
        val progress = progressManager.createProgress(getI18n().tr(messages[146]),
            ActionProgress.ProgressType.INDETERMINATE, true
        )
        progress.use {
            val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            if (entry == null) {
                notifications.showErrorMessage(messages[66])
                return
            }
            Logger.info(messages[29] + entry.localItem)
            val item = entry.getDefaultUpdateItem(force = true)
            if (item == null) {
                notifications.showErrorMessage(getI18n().tr(messages[60]))
                return
            }
    
            // The pending action is tied to the outer progress; updateApplication closes it in its
            // finally block.
            val subscribe = pending.subscribe(entry.localItem, progress)
            if (subscribe == null) {
                val presentableFullNameAndVersion = item.remoteItem.presentableFullNameAndVersion
                Logger.error(messages[70] + presentableFullNameAndVersion + messages[149])
                notifications.showErrorMessage(getI18n().tr(messages[127], presentableFullNameAndVersion))
                return
            }
    
            // The user asked for this update: it is not an automatic one.
            updateApplication(entry, item, subscribe, isAutoUpdate = false)
        }
    }

    /**
     * Reinstalls the entry's default update item through doUpdateLocalApplication, passing the
     * root item's build as the old build; the statistics are recorded as a reinstall.
     */
    suspend fun updateLocalApplication(applicationType: String, channelId: String) {
        val progress = progressManager.createProgress(getI18n().tr(messages[124]),
            ActionProgress.ProgressType.INDETERMINATE, true
        )
        progress.use {
            val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            if (entry == null) {
                notifications.showErrorMessage(messages[66])
                return
            }
            Logger.info(messages[88] + entry.localItem)
            val item = entry.getDefaultUpdateItem()
            if (item == null) {
                notifications.showErrorMessage(getI18n().tr(messages[55]))
                return
            }
    
            // A null result means no pending action could be started for the item, so nothing is
            // installed.
            val subscribe = pending.subscribe(entry.localItem, progress)
            if (subscribe == null) {
                val remoteItem = item.remoteItem
                val presentableFullNameAndVersion = remoteItem.presentableFullNameAndVersion
                Logger.error(messages[83] + presentableFullNameAndVersion + messages[57])
                notifications.showErrorMessage(getI18n().tr(messages[160], presentableFullNameAndVersion))
                return
            }
    
            Logger.debug(messages[220] + item)
            // The pending action is closed here, and the local feed is refreshed both here and
            // inside doUpdateLocalApplication.
            try {
                val build = entry.rootItem.build
                doUpdateLocalApplication(item, subscribe, build)
            } finally {
                locals.updateLocalFeed()
                subscribe.close()
            }
        }
    }

  /**
   * Starts one update coroutine per entry with an update and returns without waiting for them; the
   * outer progress is hidden and the parent action from subscribeUpdateAll tracks the children.
   */
  override suspend fun updateAllInstalledApplications() {
    Logger.info(messages[76])
    progressManager.createProgress(getI18n().tr(messages[117]), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
      val model = modelHolder.model
      if (model == null) {
        notifications.showErrorMessage(getI18n().tr(messages[108]))
        return
      }

      progress.hide()
      // A null parent action means the update-all action could not be started; the error is shown
      // and nothing is updated.
      val parentAction = pending.subscribeUpdateAll(progress) ?: run {
        Logger.error(messages[38])
        notifications.showErrorMessage(getI18n().tr(messages[228]))
        return
      }

      for (localEntry in model.value.localEntries) {
        // Cancellation is checked only before each entry, so updates already launched keep
        // running.
        if (parentAction.state.value.isCanceled) {
          // the whole update was cancelled, start no further items
          break
        }

        // Entries with no default update item are skipped, and entries whose pending action cannot
        // be started are logged and skipped.
        val itemToInstall = localEntry.getDefaultUpdateItem() ?: continue
        val localItem = localEntry.localItem
        val childAction = pending.subscribe(localItem, getI18n().tr(messages[146]), ActionProgress.ProgressType.INDETERMINATE)
                          ?: run {
                            Logger.info(messages[218] + localItem + messages[183])
                            continue
                          }

        // forward this item's progress to the overall action
        launch {
          // follow lets the parent action reflect the child's progress while the update runs in
          // its own coroutine.
          parentAction.follow(childAction)
        }

        // launch a separate coroutine for each item that we want to update
        launch {
          // isAutoUpdate is false, so install failures are shown to the user; isUpdateAll tags the
          // statistics.
          updateApplication(localEntry, itemToInstall, childAction, isAutoUpdate = false, isUpdateAll = true)
        }
      }
    }
  }

    /**
     * A scheduled purge uses a hidden progress and keeps channelHistory builds per channel; a
     * manual purge shows an inferior progress and keeps one.
     */
    override suspend fun purgeOldVersions(scheduled: Boolean) {
        Logger.info(messages[196])
        val type = if (scheduled) ActionProgress.ProgressType.HIDDEN else ActionProgress.ProgressType.INFERIOR
        val progress = progressManager.createProgress(getI18n().tr(messages[80]), type)
        try {
            // Items are grouped per channel, and each channel is handled on its own.
            val itemsByChannel = locals.localItems.value.groupBy { i -> i.channel }
            for ((channel, channelItems) in itemsByChannel) {
                if (channel.isDetected) continue      // ignore detected
                val maxCount = if (scheduled) {
                    // Scheduled mode: keep the configured number of versions.
                    settingsManager.settings.value.channelHistory
                } else {
                    1
                }
                // Channels already within the limit are left alone; for example, with
                // channelHistory 3, a channel holding 3 builds is skipped and one holding 5 is
                // cleaned.
                if (channelItems.size <= maxCount) continue
                val history = localApplicationsHistoryHolder.getHistory(channel)
                val currentItem = history.getActiveItem(channelItems)
                // The active item's directory is always listed, and the instant-rollback item's
                // directory is added only when maxCount is exactly 2; these paths are what
                // runCleanUpAction hands to locals.cleanUp.
                val preservedVersions = mutableListOf(currentItem.installDir)
                if (maxCount == 2) {
                    history.getInstantRollbackItem(channelItems)?.let { preservedVersions.add(it.installDir) }
                }
                val channelProgress = pending.subscribe(currentItem, getI18n().tr(messages[4]), type)
                if (channelProgress == null) {
                    // no pending action could be started for this item, skip the channel
                    Logger.info(messages[211] + currentItem + messages[81])
                    continue
                }
                // Forwards the channel's progress to the overall purge progress.
                launch { progress.follow(channelProgress) }
                try {
                    // A failing channel is only logged, so the remaining channels are still
                    // processed.
                    try {
                        runCleanUpAction(channelItems, preservedVersions, channelProgress)
                    } catch (t: Throwable) {
                        Logger.error(t)
                    }
                } finally {
                    locals.updateLocalFeed()
                    channelProgress.close()
                }
            }
        } finally {
            locals.updateLocalFeed()
            progress.close()
        }
    }

    /**
     * The project path must exist; otherwise the call reports and returns before choosing a tool.
     */
    override suspend fun openProject(projectPath: String, item: OpenItem, openItems: List<OpenItem>) {
        val file = File(projectPath)
        if (!file.exists()) {
            Logger.error(messages[6] + projectPath)
            notifications.showErrorMessage(getI18n().tr(messages[30], projectPath))
            return
        }

        val model = modelHolder.model
        // Tool choice falls through in order: the requested type and channel, then a detected item
        // found by findVsFeedItem, then an entry that dominates the requested type, then the first
        // installed open item that has a local entry.
        val localItem = model.value.findLocalEntry(item.applicationType, item.channelId)?.localItem
            ?: findVsFeedItem(locals.detectedItems.value, item.applicationType)
            ?: run {
                // Once the first two lookups fail, the project's stored default open item is
                // cleared, even when a fallback tool is then found.
                settingsManager.settings.update { it.setProjectDefaultOpenItem(projectPath, null) }
                val items = findDominatingActivationItem(model.value.localEntries, item.applicationType)
                if (items.isEmpty()) {
                    openItems
                        .firstNotNullOfOrNull {
                            if (it.installed) model.value.findLocalEntry(it.applicationType, it.channelId) else null
                        }
                        ?.localItem
                } else {
                    items[0].localItem
                }
            }
            ?: run {
                Logger.error(messages[61] + projectPath)
                notifications.showErrorMessage(
                    getI18n().tr(
                        messages[157],
                        projectPath,
                        item.title
                    )
                )
                return
            }
        Logger.info(messages[91] + projectPath + " " + localItem)
        // Activation failures are logged and shown but not rethrown.
        val action = locals.run(localItem)
        try {
            action.startActivateProject(projectPath)
            Logger.info(messages[134] + projectPath)
        } catch (t: Throwable) {
            Logger.warn(messages[197] + projectPath + messages[198] + t.message)
            notifications.showErrorMessage(
                getI18n().tr(
                    messages[45],
                    localItem.feedItem.presentableFullNameAndVersion,
                    t.message
                )
            )
        }
    }

    /**
     * A missing entry reports an error; otherwise the channel settings update runs under the
     * reorder lock, so it cannot interleave with reorderTools.
     */
    override suspend fun reorderSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (item == null) {
            notifications.showErrorMessage(messages[66])
            return
        }
        myReorderLock.withLock {
            channelSettingsManager.updateSettings(item.channel) {
                subitemsPaths
            }
        }
    }

    override suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String) {
        myReorderLock.withLock {
            // The local list is rebuilt in toolKeys order: keys without a matching entry and
            // entries not listed are both dropped; for example, keys [A, B] over entries [B, C]
            // give [B].
            _state.update { json ->
                json.copy(local = toolKeys.mapNotNull { channel ->
                    json.local.firstOrNull { entry ->
                        entry.feedItem.applicationType == channel.applicationId &&
                            entry.channelId == channel.channelId
                    }
                })
            }
            // The same keys are saved as the installed ordering when key equals messages[93], and
            // as the available ordering for any other key.
            settingsManager.settings.update { selfSettings ->
                if (key == messages[93]) {
                    selfSettings.copy(ordering = selfSettings.ordering.copy(installed = toolKeys))
                } else {
                    selfSettings.copy(ordering = selfSettings.ordering.copy(available = toolKeys))
                }
            }
        }
    }

    override suspend fun saveChannelSettings(
        applicationType: String,
        channelId: String,
        settingsJson: ChannelSettings
    ) {
        // A missing entry reports an error and returns.
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (localEntry == null) {
            notifications.showErrorMessage(messages[66])
            return
        }

        // A save failure is shown and logged, and the return skips the handler refresh.
        try {
            channelSettingsManager.saveChannelSettings(localEntry.localItem, settingsJson)
        } catch (e: Throwable) {
            val message = messages[166] + e.message
            notifications.showErrorMessage(message)
            Logger.info(message)
            return
        }

        Logger.debug(messages[148] + localEntry.rootItem + messages[11] + settingsJson)

        val localItem = localEntry.localItem
        // Every handler is asked to refresh the channel settings of the entry's local item after a
        // successful save.
        notifyApplication { handler ->
            handler.refreshChannelSettings(localItem)
        }
    }

    /**
     * Only the entry lookup happens here; opening the file is left to the IntelliJ settings
     * provider.
     */
    override suspend fun openUserVmOptionsFile(
        applicationType: String,
        channelId: String,
        osIntegrationManager: OSIntegrationManager
    ) {
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (localEntry == null) {
            notifications.showErrorMessage(messages[66])
            return
        }
        IntelliJSettingsModelSectionProvider.openChannelVmOptionsFile(
            localEntry,
            osIntegrationManager
        )
    }

    /**
     * Stores a custom display name in the channel settings and tells the handlers.
     */
    suspend fun renameApplication(
        applicationType: String,
        channelId: String,
        customName: String
    ) {
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (localEntry == null) {
            notifications.showErrorMessage(messages[66])
            return
        }
        // Detected and legacy entries are ignored silently; only managed channels get a custom
        // name.
        if (localEntry.isDetected || localEntry.isLegacy()) {
            return
        }
        // A settings failure is shown and logged, and the return skips the handler refresh.
        runCatching {
            channelSettingsManager.updateSettings(localEntry.channel) { channelSettings ->
                channelSettings.customName = customName
            }
        }.getOrElse { throwable ->
            notifications.showErrorMessage(i18n.tr(messages[74]))
            Logger.info(messages[145] + localEntry.rootItem + messages[21] + throwable.message)
            return
        }
        notifyApplication { handler ->
            handler.refreshChannelSettings(localEntry.localItem)
        }
    }

    override suspend fun applySettingsModel(
        applicationType: String,
        channelId: String,
        model: ToolSettingsModel
    ) {
        // A missing entry is ignored silently here, unlike most other actions, which show an
        // error.
        val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
        val localItem = localEntry.localItem
        Logger.info(messages[72] + localItem + messages[11] + model)
        // Each provider applies its own section; a failing provider is logged and the rest still
        // run.
        settingsModelSectionProviders.forEach { provider ->
            try {
                provider.applyModelSettingsSection(localItem, model)
            } catch (t: Throwable) {
                Logger.error(
                    t,
                    messages[199] + t.message
                )
            }
        }
        // The refresh reason tells the refresher that channel settings changed.
        scheduleApplicationsListRefresh(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
    }

  /**
   * The new location is saved only if the running-applications check under the current install
   * directory passes.
   */
  override suspend fun updateToolsInstallLocation(newInstallLocation: String) {

    val applicationInstallDir = getApplicationInstallDirectory(settingsManager.settings.value)
    val fileToCheck =
        File(applicationInstallDir) / messages[155]
    try {
      ApplicationUninstallAction.checkRunningApplications(fileToCheck, true)
      settingsManager.settings.update { it.setApplicationInstallDirectory(newInstallLocation) }
    } catch (e: Throwable) {
      // When the check throws, the user is asked to close the IDEs; a true answer retries the
      // whole check recursively, and any other answer ends the call without saving.
      val result = snackbarManager.showSnackbar(SnackbarInfo.closeIDEs())
      if (result == true) {
        updateToolsInstallLocation(newInstallLocation)
      }
    }
  }

  /**
   * A missing entry ends the call silently; otherwise the arguments go to the started tool.
   */
  override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
    val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        ?.localItem ?: return
    locals.run(item).start(arguments)
  }

  /**
   * Recreates the OS links of every managed tool: existing links are cleaned up first, then each
   * channel's active item is handed to the handlers.
   */
  suspend fun bulkUpdateOSLinks() {
    osLinks.cleanupOsLinks()

    val localFeed = locals.localItems.value
    if (localFeed.isEmpty()) {
      return
    }

    // An item is kept when it equals the active item reported by its channel's history, so each
    // channel contributes only its active item.
    val activeItemsByChannel = localFeed.mapNotNull { item ->
      if (item == localApplicationsHistoryHolder.getHistory(item.channel).getActiveItem(localFeed)) item else null
    }

    Logger.info(messages[191])

    activeItemsByChannel.forEach { localItem ->
      if (localItem.isDetected || UpdateManagerImpl.isSelf(localItem.applicationType)) {
        return@forEach
      }

      // Each item gets a hidden pending action; if none can be started, the item is logged and
      // skipped.
      val progress =
          pending.subscribe(localItem, messages[94], ActionProgress.ProgressType.HIDDEN) ?: run {
        Logger.error(messages[71] + localItem + messages[105])
        return@forEach
      }

      Logger.debug(messages[189] + localItem.applicationDir)
      // The closing debug message depends on whether the update went through
      var updated = false
      try {
        try {
          notifyApplication(ApplicationManagerImplBulkUpdateOSLinks(localItem, progress))
          Logger.debug(messages[187] + localItem)
          updated = true
        } catch (e: Throwable) {
          Logger.error(e, messages[42] + localItem)
        }
      } finally {
        Logger.debug(if (updated) messages[174] else messages[207])
        progress.close()
      }
    }

    Logger.info(messages[194])
  }

  /**
   * Every feed item is accepted except the manager's own application type.
   */
  override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean =
      !UpdateManagerImpl.isSelf(feedItem.applicationType)

  /**
   * The InstallItem has no channel, so doInstallItem allocates a new one; auto-install is switched
   * off for the installed item.
   */
  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
    val target = InstallItem(null, feedItem, null)
    val progress = progressManager.createProgress(
        i18n.tr(messages[56]),
        ActionProgress.ProgressType.INDETERMINATE,
    )

    try {
      val item = doInstallItem(target, progress)
      initChannelSettings(item, ApplicationMajorVersion.MAX, false)
    } catch (e: Throwable) {
      Logger.error(e.message!!)
      notifications.showErrorMessage(e.message!!)
    } finally {
      locals.updateLocalFeed()
      progress.close()
    }
  }

  /**
   * Applies the global auto-update flag to each distinct managed channel; detected channels and
   * channels still installing are left out.
   */
  fun setAutoUpdateAllTools(autoUpdate: Boolean) {
    for (channel in locals.localItems.value.filterNot { it.isDetected || locals.isInstalling(it.channel) }.map { it.channel }.toSet()) {
      // Each channel is updated in its own coroutine, and the call returns before they finish.
      launch {
        channelSettingsManager.updateSettings(channel, SetAutoUpdateLambda(autoUpdate))
      }
    }
  }

  /**
   * Writes the initial filter and auto-install flag for a freshly installed channel.
   */
  suspend fun initChannelSettings(
    installedItem: LocalFeedItem,
    stableVersion: ApplicationMajorVersion,
    installAutomatically: Boolean
  ) {
    val version = installedItem.feedItem.majorVersion
    val filter = LocalApplicationsFilter.fromFeedItem(installedItem.feedItem)
    // When the stable major version is newer than the installed one, that installed version is
    // toggled in the filter before it is stored.
    if (stableVersion > version) {
      filter.toggleVersionFilter(version)
    }
    channelSettingsManager.updateSettings(installedItem.channel) { it.filter = filter.toFilterInSettings(); it.installAutomatically = installAutomatically }
  }

  /**
   * Every URI is accepted; the checks happen inside handle.
   */
  override fun canHandle(uri: URI) = true

  /**
   * Waits for local detection, applies the rate limit, finds the target tool for the URI's host,
   * then activates either a project, or the tool with the full URI.
   */
  override suspend fun handle(uri: URI) {
    locals.awaitInitialDetection()
    // Rate-limited calls are logged and dropped without any notification.
    if (isDDoSAttack()) {
      Logger.warn(messages[129] + uri)
      return
    }
    Logger.info(messages[150] + uri)
    val params = uri.parseQuery()
    // The query parameter at messages[131] carries the original protocol; getProtocol maps it, and
    // a VcsInfo built from it is used to look up a known project.
    val originalProtocol = params[messages[131]]

    val protocol = getProtocol(originalProtocol ?: "")
    val projectInfo = originalProtocol?.let {
      val vcsInfo = VcsInfo(it)
      projectsManager.getProjectByVcsInfo(vcsInfo)
    }
    // The action type is set only when the parameter at messages[87] is absent, and it differs by
    // whether a project was found.
    val projectActivationLogActionType =
      if (params[messages[87]] == null) if (projectInfo != null) messages[46] else messages[24] else null
    // Any failure to find a target records the failure statistics, shows an error and ends the
    // call.
    val (toolId, entry) = try {
      val res = getActivateApplicationByURL(uri, uri.host.split("")[0], params[messages[87]] ?: projectInfo?.name)
      val toolId = res.localItem.feedItem.applicationType
      toolId to res
    } catch (e: Throwable) {
      Logger.warn(e, messages[33] + uri + " " + e.message)

      when {
        params[messages[87]] != null -> statisticsManager.logger.logVararg(Extension.navigate, ExtensionHostReset)
        else -> statisticsManager.logger.logVararg(Extension.project,
          ExtensionProjectFailure(protocol.orEmpty(), projectActivationLogActionType.orEmpty())
        )
      }

      val errorMessage = i18n.tr(messages[136], uri, e.message)
      notifications.showErrorMessage(errorMessage)
      return
    }

    // When the path's second segment equals messages[142], the call stops after the target was
    // found, without activating anything.
    if ((uri.path.split("").getOrNull(1) ?: "") == messages[142]) {
      Logger.info(messages[143])
      return
    }
    try {
      val appCLIClient = locals.run(entry.localItem)
      // A found project opens by its full path; a protocol parameter that getProtocol does not map
      // raises an error result, which the catch below reports; otherwise the tool gets the whole
      // URI.
      when {
        projectInfo != null -> appCLIClient.startActivateProject(projectInfo.fullPath)
        originalProtocol != null && protocol == null -> errorResult(messages[125])
        else -> appCLIClient.startActivateProtocol(uri.toString())
      }

      when {
        projectInfo != null -> statisticsManager.logger.logVararg(Extension.project,
          ExtensionProjectSuccess(
            toolId,
            protocol.orEmpty(),
            projectActivationLogActionType.orEmpty()
          )
        )
        params[messages[87]] != null -> statisticsManager.logger.logVararg(Extension.navigate, ExtensionHostSuccess(toolId))
        else -> statisticsManager.logger.logVararg(Extension.project,
          ExtensionProjectSuccess(
            toolId,
            protocol.orEmpty(),
            projectActivationLogActionType.orEmpty()
          )
        )
      }

      Logger.info(messages[215] + uri)
      return
    } catch (e: Throwable) {
      Logger.warn(messages[14] + uri + messages[201] + e.message)
      val applicationName = entry.localItem.feedItem.presentableFullNameAndVersion
      val message = i18n.tr(messages[205], applicationName, e.message)
      notifications.showErrorMessage(message)
    }

    when {
      params[messages[87]] != null -> statisticsManager.logger.logVararg(Extension.navigate, ExtensionHostSuccess(toolId))
      else -> statisticsManager.logger.logVararg(Extension.project,
        ExtensionProjectSuccessAlt(
          toolId,
          protocol.orEmpty(),
          projectActivationLogActionType.orEmpty()
        )
      )
    }
  }

  // Rate limit for activations: the allowed gap grows while calls keep arriving too fast.
  private fun isDDoSAttack(): Boolean {
    // Example with a fresh state: the first call finds every window in the past, resets the
    // counter, is accepted, and sets the window to 10 to 18 seconds. A second call 3 seconds later
    // falls inside the 5-second gap and is rejected, doubling the window. Calls past the gap but
    // inside the window raise the counter, and the fourth such call is rejected. Rejected calls
    // also move lastActivatedAt, so a steady stream keeps extending the window, capped near two
    // hours plus jitter.
    val now = Instant.now()
    val tooFrequentCalls = lastActivatedAt.plusMillis(criticalGapMs + Random().nextInt(100)).isAfter(now)
    val maybeTooFrequentCall = lastActivatedAt.plusMillis(timeToNextActivationMs).isAfter(now)
    if (maybeTooFrequentCall) {
      suspiciousCalls++
    } else if (lastActivatedAt.plusMillis(timeToNextActivationMs * 5).isBefore(now)) {
      suspiciousCalls = 0
    }
    val isDDoSAttack = tooFrequentCalls || (maybeTooFrequentCall && suspiciousCalls > 3)
    lastActivatedAt = now
    timeToNextActivationMs = if (isDDoSAttack) {
      min(2 * timeToNextActivationMs, 2 * 60 * 60 * 1000L) + Random().nextInt(1000) // 2 hours timeout
    } else {
      2 * criticalGapMs + Random().nextInt(8000)
    }
    return isDDoSAttack
  }

  /**
   * Handlers run one after another in list order; a throw from one is logged with its name and the
   * others still run, so this never rethrows a handler failure.
   */
  internal suspend fun notifyApplication(action: suspend (ApplicationHandler) -> Unit) = activationHandlers.forEach {
    try {
      action(it)
    } catch (t: Throwable) {
      Logger.warn(t, it.name + messages[47] + t.message)
    }
  }

    /**
     * The install order is: pick or allocate the channel, start the pending action, register the
     * channel in the ordering, install, notify, activate, run post-install steps and show a
     * message.
     */
    private suspend fun doInstallItem(installItem: InstallItem,
                                      progress: ActionProgress,
                                      updateFromSupersededBuild: Boolean = false): LocalFeedItem {
        Logger.info(messages[69] + installItem.toDebugString())
        // An item that already carries a channel is installed into that channel, with a warning
        // logged.
        if (installItem.channel != null) {
            val applicationType = installItem.remoteItem.applicationType
            val channelId = installItem.channel!!.channelId
            Logger.warn(messages[178] + applicationType + messages[203] + channelId)
        }
        val channel = installItem.channel ?: locals.allocNewChannel(installItem, progress)
        val subscribe = pending.subscribe(installItem, channel, progress)
        // A null result means no pending action could be started, and the error result ends the
        // install.
        if (subscribe == null) {
            errorResult(messages[17] + installItem.remoteItem.presentableFullNameAndVersion + messages[149])
        }
        Logger.debug(messages[49] + installItem)
        // A normal install appends the channel key to the local ordering before installing; the
        // type-change update instead places the key itself after uninstalling the old channel.
        if (!updateFromSupersededBuild) {
            settingsManager.settings.update { settings ->
                settings.copy(ordering = settings.ordering.copy(local = settings.ordering.local + channel.toApplicationIdAndChannel()))
            }
        }
        val (actionResult) = try {
            locals.install(installItem, channel, subscribe, activationHandlers)
        } catch (e: Throwable) {
            // On failure the appended key is removed again, so a failed install leaves no ordering
            // entry behind.
            if (!updateFromSupersededBuild) {
                Logger.info(messages[40])
                // Take the channel added above out of the ordering again
                settingsManager.settings.update { settings ->
                    settings.copy(ordering = settings.ordering.copy(local = settings.ordering.local.filter { it != channel.toApplicationIdAndChannel() }))
                }
            }
            throw e
        }
        Logger.debug(messages[96] + installItem + messages[182])
        // Handlers are not given the install notification in the type-change case, because
        // updateApplication sends onUpdatedApplication instead.
        if (!updateFromSupersededBuild) {
            notifyApplication(ApplicationManagerImplDoInstallItem(actionResult, progress))
        }
        localApplicationsActiveHandler.onAppInstalled(actionResult)
        applyPostInstallStep(actionResult, progress)
        val presentableFullNameAndVersion = installItem.remoteItem.presentableFullNameAndVersion
        notifications.showInfoMessage(i18n.tra(messages[100], messages[222] to presentableFullNameAndVersion))
        return actionResult
    }

    /**
     * Returns the first entry in list order whose activation hosts contain host, ignoring case,
     * and whose channel is not being installed; entries without activation or hosts are skipped.
     */
    private fun findActivationItemByHost(
        items: List<ApplicationManagerModelLocalEntry>,
        host: String
    ): ApplicationManagerModelLocalEntry? {
        items.forEach { item ->
            val localItem = item.localItem
            val activation = localItem.feedItem.activation ?: return@forEach
            val hosts = activation.hosts ?: return@forEach
            hosts.forEach { activationHost ->
                if (host.equals(activationHost, true)) {
                    if (!locals.isInstalling(localItem.channel)) {
                        return item
                    }
                }
            }
        }
        return null
    }

    /**
     * Picks the entry that should handle an activation for matchHost, preferring a named project's
     * default open tool and then an entry that dominates the host's tool.
     */
    fun getActivateApplicationByURL(uri: URI,
                                    matchHost: String,
                                    projectName: String? = null
    ): ApplicationManagerModelLocalEntry {
        val activationMatches = mutableListOf<ApplicationManagerModelLocalEntry>()
        if (projectName != null) {
            val managerModel = modelHolder.model
            val managerProjects = projectsManager.projects

            // Projects with the given name add their default open item's entry to the front of the
            // candidates.
            managerProjects.forEach { project ->
                if (project.name == projectName) {
                    val (applicationId, channelId) = project.defaultOpenItemKey
                    managerModel.value.findLocalEntry(applicationId, channelId)?.also {
                        activationMatches.add(it)
                    }
                }
            }
        }
        // All local entries follow, so an entry can appear twice; the first occurrence is the one
        // the host search finds.
        activationMatches.addAll(modelHolder.model.value.localEntries)
        // No host match ends the search with an error result.
        val activationTarget = findActivationItemByHost(activationMatches, matchHost) ?: errorResult(messages[64] + matchHost)
        Logger.debug(messages[161] + uri + messages[103] + activationTarget.localItem)
        if (projectName != null) {
            // A project's default tool wins when it is also the host match; with no matching
            // project, index 0 is simply the first model entry.
            if (activationMatches[0] == activationTarget) {
                return activationTarget
            }
        }
        // Otherwise the first entry that dominates the target's application type is preferred; for
        // example, a tool listing the target's type in dominates is returned instead of the
        // target.
        val items = findDominatingActivationItem(activationMatches, activationTarget.applicationType)
        if (items.isNotEmpty()) {
            val item = items[0]
            Logger.debug(messages[190] + item.localItem)
            return item
        } else {
            return activationTarget
        }
    }

    /**
     * Removes one build through locals and lets every handler drop the build through the callback
     * passed to locals.removeBuild.
     */
    private suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress) {
        locals.removeBuild(item, progress) {
            notifyApplication { handler: ApplicationHandler ->
                handler.removeApplication(item)
            }
        }
    }

    private suspend fun runUninstallAction(item: LocalFeedItem, progress: ActionProgress) {
        locals.uninstall(item, progress)
    }

    /**
     * The given install locations are converted to files for locals.cleanUp, and each item it
     * reports as removable is passed to the handlers' removeApplication.
     */
    private suspend fun runCleanUpAction(
        installedItems: List<LocalFeedItem>,
        removableInstallLocation: List<String>,
        parentLifetime: ActionProgress,
    ) {
        locals.cleanUp(installedItems,
            parentLifetime,
            removableInstallLocation.map { File(it) }) { removableItem ->
            notifyApplication { it.removeApplication(removableItem) }
        }
    }

    /**
     * Same-type update into the existing channel; install failures return null instead of
     * throwing.
     */
    private suspend fun doUpdateApplication(
        local: ApplicationManagerModelLocalEntry,
        installItem: InstallItem,
        lifetime: ActionProgress,
        isAutoUpdate: Boolean,
        isUpdateAll: Boolean = false,
    ): LocalFeedItem? {
        // Only the start log and the install itself are covered by the failure handling
        val (appLocal, patchStatus) = try {
            logUpdateTool(messages[78],
                lifetime.id,
                local.localItem.applicationType,
                local.rootItem.build,
                installItem.remoteItem.build,
                isUpdateAll = isUpdateAll,
                isAutoUpdate = isAutoUpdate)
            locals.install(installItem,
                local.channel,
                lifetime,
                activationHandlers)
        } catch (e: Throwable) {
            // A failure that is not a cancellation is logged, and shown only when the update was
            // requested by the user; a cancellation is recorded with its own result string.
            if (!lifetime.state.value.isCanceled) {
                logUpdateTool(messages[200],
                    lifetime.id,
                    local.localItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    messages[120],
                    isUpdateAll = isUpdateAll,
                    isAutoUpdate = isAutoUpdate)
                Logger.error("${messages[139]}${e.message}")
                if (!isAutoUpdate) notifications.showErrorMessage(e.message!!)
            } else {
                logUpdateTool(messages[165],
                    lifetime.id,
                    local.localItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    messages[158],
                    isUpdateAll = isUpdateAll,
                    isAutoUpdate = isAutoUpdate)
            }
            return null
        }
        Logger.debug("${messages[153]}$installItem${messages[119]}")
        // Removes from the channel's skipped list every entry matched by
        // ApplicationManagerImplIsUpdateBuild for the installed item.
        channelSettingsManager.updateSettings(appLocal.channel,
            { it.filter.skipped.removeAll(ApplicationManagerImplIsUpdateBuild(installItem)) })
        notifyApplication { it.onUpdatedApplication(appLocal, local, lifetime) }

        // Handlers, the active-item handler and the post-install steps run in that order after a
        // successful install.
        localApplicationsActiveHandler.onAppUpdate(appLocal)
        applyPostInstallStep(appLocal, lifetime)

        // The finish record carries the patch status returned by the install as text.
        logUpdateTool(messages[165],
            lifetime.id,
            local.localItem.applicationType,
            local.rootItem.build,
            installItem.remoteItem.build,
            messages[126],
            isUpdateAll,
            isAutoUpdate,
            patchStatus.toString())
        notifications.showInfoMessage(i18n.tr(messages[7],
            installItem.remoteItem.presentableFullNameAndVersion))

        return appLocal
    }

  /**
   * Reinstalls an item through doInstallItem and writes a fresh filter for its channel; failures
   * return null instead of throwing.
   */
  internal suspend fun doUpdateLocalApplication(
    installItem: InstallItem,
    progress: ActionProgress,
    oldBuild: String,
    isUpdateAll: Boolean = false,
  ): LocalFeedItem? {
    // The local feed is refreshed on every exit path.
    try {
      logUpdateLocalTool(
        messages[79],
        progress.id,
        installItem.remoteItem.applicationType,
        oldBuild,
        installItem.remoteItem.build,
        isUpdateAll
      )
      val newLocal = doInstallItem(installItem, progress)
      val appSettings = LocalApplicationsFilter.fromFeedItem(newLocal.feedItem)
      // A failure while writing the channel settings is only logged, and the newly installed item
      // is still returned.
      try {
        val channel = newLocal.channel
        channelSettingsManager.updateSettings(channel, LocalApplicationChannelSettings(appSettings, this))
        logUpdateLocalTool(
          messages[165],
          progress.id,
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          messages[89]
        )
      } catch (e: Throwable) {
        Logger.error(e, messages[86])
      }
      return newLocal
    } catch (t: Throwable) {
      Logger.error(t, messages[82])
      // We canceled
      if (progress.state.value.isCanceled) {
        logUpdateLocalTool(
          messages[165],
          progress.id,
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          messages[162]
        )
        return null
      }
      logUpdateLocalTool(
        messages[165],
        progress.id,
        installItem.remoteItem.applicationType,
        oldBuild,
        installItem.remoteItem.build,
        isUpdateAll,
        messages[116]
      )
      notifications.showErrorMessage(t.message!!)
      return null
    } finally {
      locals.updateLocalFeed()
    }
  }

/**
 * Order matters: before-uninstall steps and handler notice first, then the removal, then ordering
 * cleanup, statistics and final notices; updateFromSupersededBuild suppresses the statistics
 * records.
 */
private suspend fun doUninstallApplication(local: LocalFeedItem, progress: ActionProgress, updateFromSupersededBuild: Boolean = false) {
    // A required step that fails throws here, before anything is removed.
    applyBeforeUninstallStep(local, progress)
    notifyApplication(ApplicationManagerImplNotifyBeforeUninstall(local))
    // A removal failure is logged, shown and rethrown as IllegalStateException, so the ordering
    // and active-item cleanup below do not run.
    try {
      runUninstallAction(local, progress)
    } catch (cause: Throwable) {
      Logger.warn(cause, messages[169] + local.feedItem.presentableFullNameAndVersion + " " + cause.message)
      if (!updateFromSupersededBuild) {
        statisticsManager.logger.logVararg(ToolAction.uninstall, ApplicationManagerImplDoUninstallApplication3(local))
      }
      val errorMessage = cause.message ?: i18n.tr(messages[77], local.feedItem.presentableFullNameAndVersion)
      notifications.showErrorMessage(errorMessage)
      throw IllegalStateException(cause.message ?: (messages[2] + local.feedItem.presentableFullNameAndVersion))
    }

    // Detected tools are removed from the manual ordering and managed ones from the local
    // ordering.
    settingsManager.settings.update {
      val toolKey = ApplicationIdAndChannel(local.applicationType, local.channelId)
      if (local.isDetected) {
        val ordering = it.ordering
        it.copy(ordering = ordering.copy(manual = ordering.manual.filter { key -> key != toolKey }))
      } else {
        val ordering = it.ordering
        it.copy(ordering = ordering.copy(local = ordering.local.filter { key -> key != toolKey }))
      }
    }
    if (!updateFromSupersededBuild) {
      statisticsManager.logger.logVararg(ToolAction.uninstall, ApplicationManagerImplDoUninstallApplication5(local))
    }
    notifyApplication(ApplicationManagerImplNotifyUninstalled(local))
    localApplicationsActiveHandler.onAppRemoved(local)
  }

/**
 * Channels without stored settings fall back to an empty step map.
 */
private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress) {
  val channelSettings = channelSettingsManager.loadChannelSettings(item.channel)
  val stepsSettings = channelSettings?.afterInstallStepSettings ?: emptyMap()

  applyAdditionalInstallSteps(
    InstallStage.Install,
    item.feedItem.postInstallSteps,
    stepsSettings,
    progress,
    item
  )
}

  /**
   * Two placeholder keys from the messages table map to the user's home path and the step's temp
   * directory when a command's arguments are built.
   */
  private fun mapHomeAndTemp(tempPath: String): Map<String, String> {
    return mapOf(
      messages[90] to StandardPaths.home.absolutePath,
      messages[20] to tempPath
    )
  }

  /**
   * Runs each step with its own temp directory and log directory, lets every handler rewrite the
   * step and its commands, and cleans up per command and per step.
   */
  private suspend fun applyAdditionalInstallSteps(stage: InstallStage,
                                          steps: List<AdditionalInstallStep>,
                                          stepsSettings: Map<String, AdditionalStepSettings?>,
                                          progress: ActionProgress,
                                          item: LocalFeedItem) {
    for (step in steps) {
      // A stored setting decides only when the step id is present; a step id with no entry runs
      // regardless of its own enabled flag.
      if (stepsSettings.contains(step.id)) {
        // a stored setting overrides the step's own default
        val enabled = stepsSettings[step.id]?.enabled ?: step.enabled
        if (!enabled) {
          Logger.info(
            "$stage${messages[224]}${step.id}${messages[111]}${if (step.enabled) messages[152] else messages[172]}")
          continue
        }
      }

      // Only steps marked visible update the progress text.
      if (step.progress.visible) {
        progress.update(step.progress.message, false)
      }

      // The log directory name is a fixed prefix, the progress id and a dash, then the zero-padded
      // year, month and day, a dash, and the hour, minute and second.
      val tempDir = Files.createTempDirectory(messages[13]).toFile()
      val stepLogsDir = logsDirectory / DateTimeFormatterBuilder()
        .appendLiteral(messages[41] + progress.id + "-")
        .appendValue(ChronoField.YEAR, 4).appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2)
        .appendLiteral('-')
        .appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .appendValue(ChronoField.SECOND_OF_MINUTE, 2).toFormatter().format(LocalDateTime.now())
      stepLogsDir.mkdirs()

      Logger.info("${messages[10]}$stepLogsDir${messages[48]}${step.id}")

      // Handlers rewrite the step in turn, each receiving the previous result.
      var enabledStep: AdditionalInstallStep = step
      var shouldProcessAndCleaup = true
      for (handler in activationHandlers) {
        try {
          enabledStep = handler.processInstallStep(stage, item, enabledStep, tempDir, stepLogsDir)
        } catch (ex: Throwable) {
          Logger.error("${messages[221]}${ex.message}")
          shouldProcessAndCleaup = false
          if (enabledStep.required) {
            throw ex
          }
        }
      }
      try {
        if (!shouldProcessAndCleaup) {
          Logger.warn("${messages[180]}${enabledStep.id}${messages[23]}")
          continue // the finally block below still cleans up the handlers and the temp directory
        }

        for (command in enabledStep.commands) {
          // Each command is likewise rewritten by every handler in turn.
          var processedCommand = command
          for (handler in activationHandlers) {
            processedCommand = handler.processInstallStepCommand(stage, item, enabledStep, processedCommand, tempDir, stepLogsDir)
          }

          try {
            val arguments = processedCommand.getArguments(mapHomeAndTemp(tempDir.path))
            // An empty executable starts the tool itself with the arguments; otherwise a relative
            // path is resolved against the application directory, which is also the process's
            // working directory.
            if (processedCommand.executable.isEmpty()) {
              locals.run(item).start(arguments, true, true, processedCommand.additionalEnvironmentVariables.toMutableMap())
            }
            else {
              val exec = File(processedCommand.executable).let {
                if (it.isAbsolute) it else item.applicationDir.resolve(it)
              }
              Processes.executeProcessAndWait(exec, arguments, item.applicationDir, processedCommand.additionalEnvironmentVariables.toMutableMap())
            }
          }
          catch (ex: Throwable) {
            Logger.info("${messages[137]}${enabledStep.id} ${ex.message}")
            // an optional step's failure is only logged and the remaining commands still run
            if (enabledStep.required) {
              throw ex
            }
          }
          finally {
            // The per-command cleanup runs for each handler whether the command succeeded or not.
            for (handler in activationHandlers) {
              handler.cleanupInstallStepCommand(stage,
                                                item,
                                                enabledStep,
                                                processedCommand,
                                                tempDir,
                                                stepLogsDir)
            }
          }
        }
      }
      finally {
        for (handler in activationHandlers) {
          handler.cleanupInstallStep(stage, item, enabledStep, tempDir, stepLogsDir)
        }
        tempDir.deleteRecursively()
      }
    }
  }

  /**
   * Loads the stored settings for before-uninstall steps and runs those steps in the uninstall
   * stage.
   */
  private suspend fun applyBeforeUninstallStep(item: LocalFeedItem,
                                               progress: ActionProgress) {
    val channel = item.channel
    val settings = channelSettingsManager.loadChannelSettings(channel)
    val stepsSettings = settings?.beforeUninstallStepSettings ?: emptyMap()
    applyAdditionalInstallSteps(InstallStage.Uninstall, item.feedItem.beforeUninstallSteps, stepsSettings, progress, item)
  }

    // Updates one application: either in place, or by installing the new item, carrying the channel
    // settings and ordering over and removing the old one. Failures are logged, not rethrown.
    internal suspend fun updateApplication(
        local: ApplicationManagerModelLocalEntry,
        installItem: InstallItem,
        lifetime: ActionProgress,
        isAutoUpdate: Boolean,
        isUpdateAll: Boolean = false
    ) {
        // newlyAdded stays null unless a new item was installed, and the finally block purges old
        // builds only when it is set.
        var newlyAdded: LocalFeedItem? = null
        try {
            Logger.debug(messages[49] + installItem)
            // A remote item of another application type installs into a new channel and replaces
            // the old one; the same type goes through doUpdateApplication.
            if (installItem.remoteItem.applicationType != local.applicationType) {

                logUpdateTool(
                    stage = messages[79],
                    id = lifetime.id,
                    tool = local.localItem.applicationType,
                    fromBuild = local.rootItem.build,
                    toBuild = installItem.remoteItem.build,
                    isUpdateAll = isUpdateAll,
                    isAutoUpdate = isAutoUpdate
                )

                val oldSettings = settingsManager.settings.value
                // The old channel's position is read before anything changes, so the new channel
                // can take its place.
                val oldOrdering = oldSettings.getOrderingIndex(local.applicationType, local.channelId)

                // download and install
                newlyAdded = doInstallItem(installItem, lifetime, true)
                notifyApplication { handler -> handler.onUpdatedApplication(newlyAdded, local, lifetime) }

                // copy over settings and order from old to new
                val oldChannelSettings = channelSettingsManager.loadChannelSettings(local.channel)
                if (oldChannelSettings == null) {
                    val allowAutoUpdates =
                        settingsManager.settings.value.tools.updateAllAutomatically
                    initChannelSettings(newlyAdded, ApplicationMajorVersion.MAX, allowAutoUpdates)
                } else {
                    Logger.info(messages[223])
                    channelSettingsManager.saveChannelSettings(newlyAdded.channel, oldChannelSettings)
                }

                // remove the outdated application
                doUninstallApplication(local.localItem, lifetime, true)

                settingsManager.settings.update { settings ->
                    val newId = ApplicationIdAndChannel(newlyAdded.applicationType, newlyAdded.channelId)
                    val newLocal = settings.ordering.local.toMutableList()
                    // The new key goes to the old index when the list is long enough and is
                    // appended otherwise; for example, index 2 in a four-element list inserts at
                    // 2, while index 2 in a one-element list appends.
                    if (newLocal.size >= oldOrdering) newLocal.add(oldOrdering, newId)
                    else newLocal.add(newId)
                    settings.copy(ordering = settings.ordering.copy(local = newLocal.toList()))
                }
                //did we update to version?
                logUpdateTool(
                    stage = messages[165],
                    id = lifetime.id,
                    tool = installItem.remoteItem.applicationType,
                    fromBuild = local.rootItem.build,
                    toBuild = installItem.remoteItem.build,
                    result = messages[89],
                    isUpdateAll = isUpdateAll,
                    isAutoUpdate = isAutoUpdate
                )
            } else {
                //is it really an update
                newlyAdded = doUpdateApplication(local, installItem, lifetime, isAutoUpdate, isUpdateAll)
            }
        } catch (e: Throwable) {
            // Only the type-change path is recorded here; doUpdateApplication reports its own
            // install failures.
            if(installItem.remoteItem.applicationType != local.applicationType) {
                if (!lifetime.state.value.isCanceled) {
                    logUpdateTool(
                        stage = messages[165],
                        id = lifetime.id,
                        tool = local.localItem.applicationType,
                        fromBuild = local.rootItem.build,
                        toBuild = installItem.remoteItem.build,
                        result = messages[116],
                        isUpdateAll = isUpdateAll,
                        isAutoUpdate = isAutoUpdate
                    )
                } else {
                    logUpdateTool(
                        stage = messages[165],
                        id = lifetime.id,
                        tool = local.localItem.applicationType,
                        fromBuild = local.rootItem.build,
                        toBuild = installItem.remoteItem.build,
                        result = messages[162],
                        isUpdateAll = isUpdateAll,
                        isAutoUpdate = isAutoUpdate
                    )
                }
            }
        }finally {
            // The local feed is refreshed and the pending action closed on every path, including
            // cancellation.
            locals.updateLocalFeed()
            lifetime.close()
            if(newlyAdded != null) purgeOldVersions(true)
        }
    }

    /**
     * Adds the build to the filter built from the entry's current settings, stores that filter and
     * records the skip; any failure is only logged.
     */
    private suspend fun skipUpdate(local: ApplicationManagerModelLocalEntry, skipItem: RemoteFeedItem) {
        try {
            val localItem: LocalFeedItem = local.localItem
            Logger.info(messages[84] + skipItem)
            val settings: ChannelSettings = local.settings
            val settingsFilter = LocalApplicationsFilter.fromSettingsJSON(settings)
            settingsFilter.skipUpdate(skipItem.build)
            this.channelSettingsManager.updateSettings(localItem.channel,
                SkipUpdateFilterLambda(settingsFilter)
            )

            statisticsManager.logger.logVararg(
                ToolAction.skipUpdate,
                SkipUpdateFusLambda(localItem, local, skipItem))
        } catch (e: Throwable) {
            Logger.error(e, messages[25])
        }
    }

    override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        // Acceptance is stored by the agreement's full HTML, and installApplication checks that
        // same text, so any change to the text requires a new acceptance.
        storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)
    }

    /**
     * Builds the update statistics record; stage and result are texts taken from the messages
     * table.
     */
    private fun logUpdateTool(stage: String, id: Int, tool: String, fromBuild: String, toBuild: String, result: String? = null,
                              isUpdateAll : Boolean = false, isAutoUpdate : Boolean = false, patch: String? = null) {
        statisticsManager.logger.logVararg(ToolAction.update, UpdateToolLog(id, tool, stage, fromBuild, toBuild, isUpdateAll, isAutoUpdate, result, patch))
    }

    /**
     * Reinstall records use a separate action type but the same stage and result scheme.
     */
    private fun logUpdateLocalTool(stage: String, id: Int, tool: String, oldBuild: String, newBuild: String, isUpdateAll : Boolean, result: String? = null) {
        statisticsManager.logger.logVararg(ToolAction.reinstall, UpdateLocalToolLog(id, tool, stage, oldBuild, newBuild, isUpdateAll, result))
    }

    private fun logDowngradeTool(stage: String, id: Int, tool: String, fromBuild: String, toBuild: String, result: String? = null) {
        statisticsManager.logger.logVararg(ToolAction.downgrade, DowngradeToolLog(id, tool, stage, fromBuild, toBuild, result))
    }

    private fun logInstallTool(stage: String, id: Int, tool: String, build: String, result: String? = null) {
        statisticsManager.logger.logVararg(ToolAction.install, InstallToolLog(id, tool, stage, build, result))
    }

    /**
     * Rollback records carry no progress id, unlike the other records.
     */
    private fun logRollbackTool(tool: String, fromBuild: String, toBuild: String, result: String) {
        statisticsManager.logger.logVararg(ToolAction.rollback, RollbackToolLog(tool, result, fromBuild, toBuild))
    }
}
