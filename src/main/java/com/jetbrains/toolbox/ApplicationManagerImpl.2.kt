package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.util.onChange
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val projectsManager: ProjectsManagerImpl,
    internal val historyHolder: LocalApplicationsHistoryHolder,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    internal val progressManager: ProgressManager,
    internal val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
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
    override val coroutineContext: CoroutineContext,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = applicationRefresher.checkingForUpdates

    internal val _state = MutableStateFlow(ModelJson())

    val state = _state.asStateFlow()

    init {
        launch {
            modelHolder.model.collectLatest(onModelChanged(this@ApplicationManagerImpl))
        }
        launch {
            val modelJsonAndProgress = merge(modelHolder.model, pending.pendingProgress)
            modelJsonAndProgress.collectLatest(onModelOrProgressChanged(this@ApplicationManagerImpl))
        }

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

            purgeOldVersions(true)

            // cleanup download dir
            downloadManager.cleanupDownloadDirectory(false)
        }

        launch(SupervisorJob() + Dispatchers.IO) {
            accountManager.authEvent.debounce(1000L).collectLatest {
                handleLoginEvent(it)
            }
        }

        launch {
            onChange(settingsManager.settings, onSettingsChanged(this@ApplicationManagerImpl))
        }
    }

    private val emitAskToAcceptLicenseAgreement = Signal<ToolAndItem>()

    private val criticalGapMs = 1000L

    private var lastActivatedAt = Instant.EPOCH

    private var myReorderLock = Mutex()

    companion object {
        @JvmStatic
        var applicationHandlers: Array<ApplicationHandler>? = null

        // Messages logged by the scheduled maintenance task, kept encoded and decoded on load
        private val scheduleMessages: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '9'.code
            var index = -1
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

        private fun scheduleMessageChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x12).toChar()
            }
            return cs
        }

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
    }
}
