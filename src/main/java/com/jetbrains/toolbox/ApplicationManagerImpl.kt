package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class ApplicationManagerImpl: ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    companion object {
        private var applicationHandlers: Array<ApplicationHandler?>? = null
        private val messages: Array<String?>

        // Decodes the packed string table in two passes over the encoded sources
        init {
            val decoded = arrayOfNulls<String>(231)
            var count = 0
            val handlers = arrayOfNulls<ApplicationHandler>(1)
            var source = ""
            var length = "".length
            var chunkLength = '\u0003'.code
            var offset = -1
            setApplicationHandlers(handlers)
            outer@ while (true) {
                var key = 74
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeString(key, decodeChars(chunk))
                    when (stage) {
                        0 -> {
                            decoded[count++] = value
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = source[offset].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            decoded[count++] = value
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = source[offset].code
                                continue@outer
                            }
                            source = ""
                            length = "".length
                            chunkLength = '\''.code
                            offset = -1
                        }
                    }
                    key = 4
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            messages = decoded
        }
    }

    internal lateinit var locals: LocalApplications

    private lateinit var projectsManager: ProjectsManagerImpl
    internal lateinit var historyHolder: LocalApplicationsHistoryHolder
    private lateinit var modelHolder: ApplicationManagerModelHolderImpl
    private lateinit var notifications: Notifications
    internal lateinit var progressManager: ProgressManager
    internal lateinit var pending: ApplicationPendingActions
    private lateinit var settings: ChannelSettingsManager
    internal lateinit var settingsManager: SettingsManagerImpl
    internal lateinit var storageManager: StorageManagerImpl
    private lateinit var downloadManager: DownloadManager
    private lateinit var osLinks:OSLinks
    private lateinit var activationHandlers: List<ApplicationHandler>
    private lateinit var localApplicationsActiveHandler: LocalApplicationsActiveHandler
    private lateinit var settingsModelSectionProviders: List<SettingsModelSectionProvider>
    internal lateinit var statisticsManager: StatisticsManagerImpl
    private lateinit var snackbarManager: SnackbarManager
    private lateinit var accountManager: AccountManager
    private lateinit var applicationRefresher: ApplicationsRefresher

    private lateinit var coroutineContext: CoroutineContext


    private lateinit var state: StateFlow<ModelJson>
    private lateinit var checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
    private val emitAskToAcceptLicenseAgreement = Signal<ToolAndItem>()
    internal lateinit var _state: MutableStateFlow<ModelJson>
    private var criticalGapMs = 0L
    private var suspiciousCalls = 0
    private var lastActivatedAt: Instant? = null
    private var timeToNextActivationMs = 0L
    private lateinit var myReorderLock: Mutex

}
