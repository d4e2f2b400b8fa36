/*
 * Tracks and performs self-updates of the running application. Changes to the remote feed or the
 * local items trigger a recompute of the update decision through the local filter, and the result
 * is published as a StateFlow. An update first waits for every pending action and locks them. It
 * then marks the status locked, installs the item into a private channel, starts the installed
 * build and exits this process. The decision and the lock flag are the shared state, and
 * statusFromDecision merges them into each emitted UpdateInfo.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus.Counters.ToolAction
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * Serves both as the update manager and as the install handler for feed items, so both entry
 * points end in updateToItem.
 */
class UpdateManagerImpl(
    val remote: RemoteApplicationsAccess,
    private val locals: LocalApplications,
    private val localsFeed: LocalApplicationsFeed,
    private val notifications: Notifications,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val settingsManager: SettingsManager,
    private val capabilities: Capabilities,
    private val statisticsManager: StatisticsManagerImpl,
    private val localFilter: UpdateManagerLocalApplicationsFilter,
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManager,
    private val commandLine: CommandLine,
    private val storageManager: StorageManagerImpl,
) : UpdateManager, RemoteFeedItemInstallHandler {
    /**
     * True only while updateToItem holds the pending-actions lock. It is copied into every emitted
     * status.
     */
    private val myIsLocked = AtomicBoolean(false)
    /**
     * Last result of localFilter.compute. It starts with no next update, so hasUpdate is false
     * until the first check finishes.
     */
    private var myDecision = UpdateManagerDecision(false, null, UpdateInfo())

    private val state = MutableStateFlow(UpdateInfo())
    override val status: StateFlow<UpdateInfo> = state.asStateFlow()

    init {
        // collectLatest cancels a check that is still running when a newer feed value arrives.
        uiGlobalState.launch {
            remote.remoteFeed.collectLatest { checkUpdateStatus() }
        }

        settingsManager.launch {
            settingsManager.settings.collect { settings ->
                if (!capabilities.hasCapability(Capabilities.CAP_SELF_UPDATE) || OS.isWindows()) {
                    state.emit(UpdateInfo(false))
                }
            }
        }

        locals.launch {
            locals.localItems.collectLatest { checkUpdateStatus() }
        }
    }

    /**
     * Returns silently when there is nothing to install. Only manual updates show an error when
     * the decision has no target; automatic ones only log.
     */
    override suspend fun update(automaticUpdate: Boolean) {
        if (!hasUpdate()) return

        val next = myDecision.nextUpdate
        if (next == null) {
            Logger.debug(encodedStrings[15])
            if (!automaticUpdate) {
                notifications.showErrorMessage(i18n.tr(encodedStrings[47]))
            }
            return
        }

        updateToItem(next, automaticUpdate = automaticUpdate)
    }

    /**
     * Combines the decided model with the current lock flag. The lock state itself is never stored
     * in myDecision.
     */
    private fun statusFromDecision(): UpdateInfo {
        return myDecision.model.copy(
            isLocked = myIsLocked.get(),
        )
    }

    override fun hasUpdate(): Boolean = myDecision.nextUpdate != null

    override fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean {
        return isSelf(item.applicationType)
    }

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
        updateToItem(feedItem)
    }

    private suspend fun install(item: RemoteFeedItem, automaticUpdate: Boolean) {
        // Indeterminate progress, because no percentage is reported during the install.
        val progress = progressManager.createProgress(i18n.tr(encodedStrings[50]), ActionProgress.ProgressType.INDETERMINATE)

        val channel = LocalChannel(
            false,
            localsFeed.getChannelDir(encodedStrings[46], encodedStrings[41]),
            TOOLBOX_SELF_APPLICATION_TYPE,
            TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL,
            isPrivate = true
        )

        // Each stage is logged with the progress id as session, so all events of one install share
        // it.
        logUpdateSelf(encodedStrings[39], progress.id, item.build,
            isAutoUpdate = automaticUpdate)
        try {
            // Only the first component of the install result, the installed local item, is used.
            val (installed) = locals.install(InstallItem(channel, item, null), channel, progress, emptyList())
            onUpdateInstalled(installed, automaticUpdate)
        } catch (e: Throwable) {
            Logger.error(e, encodedStrings[31] + item.version + encodedStrings[42])
            // Cancellation is read from the progress state rather than from the exception type, so
            // a user cancel is logged differently and shows no error.
            val canceled = progress.state.value.isCanceled
            if (canceled) {
                logUpdateSelf(encodedStrings[45], progress.id, item.build, result = encodedStrings[18], isAutoUpdate = automaticUpdate)
            } else {
                logUpdateSelf(encodedStrings[30], progress.id, item.build, result = encodedStrings[7], isAutoUpdate = automaticUpdate)
                notifications.showErrorMessage(i18n.tr(encodedStrings[22]))
            }
            // Other failures are swallowed after logging. Coroutine cancellation is rethrown so it
            // still propagates to the caller.
            if (e is CancellationException) throw e
        } finally {
            // The progress is closed on success, failure and cancellation alike.
            progress.close()
        }

    }

    private suspend fun updateToItem(item: RemoteFeedItem, automaticUpdate: Boolean = false) {
        // Feed items of any other application type are rejected before any lock is taken.
        if (!isSelf(item.applicationType)) {
            notifications.showErrorMessage(i18n.tr(encodedStrings[24]))
            return
        }

        Logger.info(encodedStrings[34] + item)

        pendingActions.waitNoPendingActionsAndLockAll {
            Logger.info(lockStrings[1])

            // The finally block clears the lock flag and re-emits the status even when install
            // throws.
            try {
                myIsLocked.set(true)
                state.emit(statusFromDecision())

                install(item, automaticUpdate)
            } finally {
                myIsLocked.set(false)
                state.emit(statusFromDecision())
            }
        }

    }

    /**
     * locals.run yields a start action for the installed item, or null when it cannot be run,
     * which ends in an error message.
     */
    private suspend fun onUpdateInstalled(item: LocalFeedItem, automaticUpdate: Boolean) {
        Logger.debug(encodedStrings[26])
        val action = locals.run(item)
        if (action == null) {
            Logger.debug(encodedStrings[19] + item + encodedStrings[44])
            notifications.showErrorMessage(i18n.tr(encodedStrings[54], item.feedItem.presentableFullNameAndVersion))
            return
        }

        // The current process id is always passed to the new build. A macOS install directory, a
        // debug flag and a hidden-window flag are appended only when they apply.
        val args = mutableListOf<String>(encodedStrings[12], encodedStrings[14], "$pid")
        if (OS.isMac()) {
            val installDir = StandardPaths.applicationDir
            Logger.info(encodedStrings[20] + installDir)
            args.add(encodedStrings[5])
            args.add(installDir.canonicalPath)
        }
        if (commandLine.isDebug) {
            args.add(encodedStrings[3])
        }
        if (!uiGlobalState.isWindowShown)
            args.add(encodedStrings[16])

        try {
            action.start(args)
            // When the window is shown it is disposed, and there is a one-second wait before
            // exiting.
            if (uiGlobalState.isWindowShown) {
                uiGlobalState.hideAndDisposeWindow()
                delay(1000)
            }

            exitGracefully(statisticsManager, encodedStrings[17])
        } catch (e: Throwable) {
            Logger.info(e, encodedStrings[40] + e.message)

            notifications.showErrorMessage(i18n.tr(encodedStrings[52]))
        }
    }

    private val pid: Long
        get() = ProcessHandle.current().pid()

    internal suspend fun checkUpdateStatus() {
        val prev = myDecision.model

        myDecision = localFilter.compute()
        val next = myDecision.model

        // Emits only when the decision model changed, so repeated feed or local emissions with the
        // same result produce no status. The lock flag is not part of this comparison.
        if (prev != next) {
            val status = statusFromDecision()
            reportOfIncompatibilities(status)
            state.emit(status)
        }

    }

    /**
     * Logs the issues on every call. The snackbar is shown at most once per latest version that
     * has issues.
     */
    private suspend fun reportOfIncompatibilities(status: UpdateInfo) {
        if (status.compatibilityIssues.isEmpty()) return

        val issues = status.compatibilityIssues.joinToString()
        Logger.info(encodedStrings[2] + issues)

        val updateVersionAwareState = storageManager.storage
        val prevVersion = updateVersionAwareState.value.compatibilityIssuesVersion
        // Example: if the stored version equals status.latestVersion, the user was already told
        // and nothing is launched.
        if (prevVersion == status.latestVersion) return

        // Launched in GlobalScope so checkUpdateStatus does not wait for the snackbar. The version
        // is stored only when showSnackbar returns true, so any other result lets the snackbar
        // appear again on a later change.
        GlobalScope.launch {
            val snackbarInfo = SnackbarInfo.incompatibleUpdate(status.latestVersion!!, status.compatibilityIssues)
            if (snackbarManager.showSnackbar(snackbarInfo) == true) {
                updateVersionAwareState.update {
                    it.copy(compatibilityIssuesVersion = status.latestVersion)
                }
            }
        }

    }

    private fun logUpdateSelf(
        stage: String,
        id: Int,
        build: String,
        result: String? = null,
        isAutoUpdate: Boolean = false
    ) {
        // Writes one ToolAction.update event per call. error_type is added only when a result is
        // given.
        statisticsManager.logger.logVararg(ToolAction.update) {
            it.field("session_id", id)
            it.field("stage", stage)
            it.field("auto_update", isAutoUpdate)
            it.field("build_number", build)

            if (result != null) {
                it.field("error_type", result)
            }
        }
    }

    companion object {
        // String table of this class, decoded from two blobs at class initialization
        private val encodedStrings: Array<String> = mutableListOf<String>().apply {
            decodeChunks(this, "", 4, 83, 0x11, intArrayOf(109, 70, 88, 123, 42, 11, 17))
            decodeChunks(this, "", 6, 96, 0x11, intArrayOf(109, 70, 88, 123, 42, 11, 17))
        }.toTypedArray()

        /**
         * These constants read from encodedStrings, so that table has to be declared before them
         * in the companion.
         */
        @JvmField
        val TOOLBOX_SELF_APPLICATION_TYPE: String = encodedStrings[29]

        @JvmField
        val TOOLBOX_SELF_DEFAULT_UPDATE_CHANNEL: String = encodedStrings[0]

        // String table used by isSelf
        private val selfTypeStrings: List<String> = mutableListOf<String>().apply {
            decodeChunks(this, "", 7, 40, 0x77, intArrayOf(54, 15, 121, 5, 20, 67, 119))
        }

        // String table used while the update holds the pending-actions lock
        private val lockStrings: List<String> = mutableListOf<String>().apply {
            decodeChunks(this, "", 47, 108, 0x2c, intArrayOf(15, 69, 78, 51, 92, 62, 44))
        }

        fun isSelf(applicationType: String): Boolean {
            // Exact, case-sensitive comparison with the first entry of selfTypeStrings.
            return applicationType == selfTypeStrings[0]
        }

        // Splits a blob into chunks, each after the first prefixed by its length character, and decodes each chunk
        private fun decodeChunks(out: MutableList<String>, blob: String, firstLength: Int, key: Int, single: Int, mask: IntArray) {
            // The first chunk length is given. After that, the character right after each chunk
            // holds the next length as its code. For example, with firstLength 4, characters 0–3
            // form the first chunk, and the code of character 4 gives the length n of the chunk
            // starting at 5. The loop ends when pos reaches the blob's end.
            var length = firstLength
            var pos = 0
            while (true) {
                out.add(decryptString(key, blob.substring(pos, pos + length).toXorChars(single), mask))
                pos += length
                if (pos >= blob.length) return
                length = blob[pos].code
                pos++
            }
        }

        // XORs every character with the key and a mask value that repeats every seven characters
        private fun decryptString(i: Int, charArray: CharArray, mask: IntArray): kotlin.String {
            val charArray_len = charArray.size
            var myBytes: Int
            myBytes = 0
            var j: Int
            var c: Char
            // Works in place on the array. The character at index k is XORed with the key and
            // mask[k % 7], so index 8 uses mask[1].
            while (charArray_len > myBytes) {
                c = charArray[myBytes]
                j = mask[myBytes % 7]
                charArray[myBytes] = (c.code xor (i xor j)).toChar()
                myBytes++
            }
            // Interned, so equal results share one String instance.
            return String(charArray).intern()
        }

        private fun String.toXorChars(single: Int): CharArray {
            val charArray = this.toCharArray()
            // The single-value XOR is applied only to chunks shorter than two characters. Longer
            // chunks are returned unchanged.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor single).toChar()
            }
            return charArray
        }

    }
}
