package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

/**
 * Coroutines share a SupervisorJob, so one failing child doesn't cancel the others.
 */
class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val projectsManager: ProjectsManagerImpl,
  private val localApplicationsHistoryHolder: LocalApplicationsHistoryHolder,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  private val progressManager: ProgressManager,
  internal val pending: ApplicationPendingActions,
  private val channelSettingsManager: ChannelSettingsManager,
  private val settingsManager: SettingsManagerImpl,
  private val storageManager: StorageManagerImpl,
  private val downloadEndpoints: DownloadManager,
  private val osLinks: OSLinks,
  private val feedItemInstallHandlers: List<RemoteFeedItemInstallHandler>,
  private val licenseItemInstallHandler: LocalApplicationsActiveHandler,
  protocolHandlers: List<ProtocolHandler>,
  private val statisticsManager: StatisticsManagerImpl,
  private val snackbarManager: SnackbarManager,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val accountsManager: AccountManager,
  private val applicationRefresher: ApplicationsRefresher,
  val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
  companion object {

    // Message table looked up by index in this class's log and error output
    private lateinit var strings: Array<String>
  }

  private val localApplicationsState: MutableStateFlow<List<LocalApplicationInfo>> = MutableStateFlow(emptyList())

  private val checkingForUpdatesState: MutableStateFlow<CheckingForUpdatesStatus> = MutableStateFlow<CheckingForUpdatesStatus>(
    CheckingForUpdatesStatus.IDLE
  )

  /** Current status details about checking for applications updates */
  val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = checkingForUpdatesState.asStateFlow()

  /**
   * The application manager state
   */
  val state: StateFlow<ModelJson> = combine(localApplicationsState, checkingForUpdates, modelHolder.model)
  { localApps, checkingForUpdates, remoteGroups ->
    val apps = LinkedHashMap<LocalApplicationInfo, List<ItemJson>>()
    // Entries keep the order of the local application list; only Channel entries get child items,
    // others get an empty list.
    for (app in localApps) {
      val children = (app.localApplication as? Channel)?.let {
        it.localApplicationsTab.toJSON()
      } ?: emptyList()
      apps[app] = children
    }

    // Projects, login and pending state are read as current snapshots on each emission, not
    // combined, so a change to only one of them doesn't produce a new state.
    apps.toJSON(
      remoteEntries = remoteGroups.defaultList,
      archivedRemoteEntries = remoteGroups.archivedList,
      projectsManager.state.value.toJSON(),
      accountsManager.loginState.value.toJson(),
      pending.state.value.toJSON(),
      checkingForUpdates = checkingForUpdates,
    )
  }.stateIn(CoroutineScope(coroutineContext), SharingStarted.Lazily, emptyMap<LocalApplicationInfo, List<ItemJson>>().toJSON())

  private val emitAskToAcceptLicenseAgreement = Signal<ToolAndItem>()

  val askToAcceptLicenseAgreement: Slot<ToolAndItem> get() = emitAskToAcceptLicenseAgreement.slot

  init {
    // An account change forces a full refresh instead of a scheduled one.
    accountsManager.onRefreshAllTools = {
      applicationRefresher.refreshApplications(ModelUpdateReason.Force)
    }

    // Each protocol handler is registered with the local applications once, at construction.
    protocolHandlers.forEach {
      locals.addProtocolHandler(it)
    }
  }

  /**
   * Recomputed from the current model snapshot on every read.
   */
  internal val applicationStatuses: ModelJson
    get() = modelHolder.model.value.toJSON(pending)

  val updatesCount: Int
    get() = modelHolder.model.value.getDefaultUpdatesCount()

  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    applicationRefresher.scheduleApplicationsListRefresh(reason)
  }

  override suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?) {
    val localApplicationInfoEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    // A missing entry or item ends the call with a log and an error message, not an exception.
    if (localApplicationInfoEntry == null) {
      Logger.error("${strings[213]}$applicationType $channelId")
      notifications.showErrorMessage(strings[112])
      return
    }
    val item = localApplicationInfoEntry.findActivateItem(subitem)
    if (item == null) {
      Logger.error("${strings[204]}$item")
      notifications.showErrorMessage(strings[53])
      return
    }

    Logger.info("${strings[135]}$item")
    // The item is already running before its frame opens, so a failure is only logged and shown,
    // never rethrown.
    val localItemImpl = locals.run(item)
    try {
      localItemImpl.startActivateFrame()
      Logger.info("${strings[215]}$item")
    } catch (e: Throwable) {
      val message = e.message
      Logger.warn(e, "${strings[14]}$item${strings[201]}$message")
      notifications.showErrorMessage(i18n.tr(strings[205], item.feedItem.presentableFullNameAndVersion, e.message))
    }
  }
}
