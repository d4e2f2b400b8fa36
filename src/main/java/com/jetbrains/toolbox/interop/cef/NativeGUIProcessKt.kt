/*
 * Builds the application's whole object graph in one pass and returns the native API object that
 * receives command-line arguments and protocol links. createToolboxServices creates the storage,
 * keychain, settings and download layers first. It then builds accounts, feeds, local
 * applications, the update and project managers and the handlers, and last the window, tray icon
 * and hotkey. Each instance is passed into later constructors, so the order of creation follows
 * the dependencies. Many steps only register callbacks or launch coroutines on a manager's scope,
 * and every yes/no prompt goes through confirm; file names, log texts and system properties come
 * from a table that decodeStrings builds once.
 */
@file:JvmName("NativeGUIProcessKt")

package com.jetbrains.toolbox.interop.cef

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilter
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetManager
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.IntelliJProjectSource
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.ModelUpdater
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.OSShellLaunchersEvents
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.PerformanceMetrics
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.ReSharperInstaller
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.RemoteFeedItemInstallHandler
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SettingsModelSectionProvider
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.SpaceProjectSource
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.VisualStudioProjectSource
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.accounts.oauth.space.SpaceLoginProtocolHandler
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.demo.afterAgreement
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.ServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.services.migrateDatalore
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.util.onChange

import compose.SnackbarManagerImpl

import java.io.File

import javax.swing.JOptionPane
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

// Checked at the end of createToolboxServices.
var sharedValue: String? = null
/**
 * Filled once when this file's class is initialised. It must stay declared above the two fields
 * below, because Kotlin initialises top-level properties in textual order and they index into it.
 */
private val decodedStrings = decodeStrings()
@JvmField
val SENT_EVENT_LOG_RELATIVE_PATH: String = decodedStrings[19]
/**
 * Also a plain static field, read from slot 17 of the table.
 */
@JvmField
val EVENT_LOG_RELATIVE_PATH: String = decodedStrings[17]

// Builds the string table from two encoded blocks, each made of length-prefixed chunks.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    // There are 22 slots and each pass of the loop fills the next one, so the two blocks together
    // may yield at most 22 chunks or the store throws ArrayIndexOutOfBoundsException.
    val strings = arrayOfNulls<String>(22)
    // Not reset when the second block starts, so its chunks fill the slots after those of the
    // first block.
    var index = 0
    var encoded = ""
    // len is cached and must be refreshed every time encoded is swapped, because the loop compares
    // charIndex against it.
    var len = encoded.length
    // Only the first chunk of each block has a fixed length (4 here, 30 for the second block).
    // Every later length is the code of the single character stored just before its chunk.
    var chunkLength = 4
    // Starts at -1 because each pass pre-increments it: the first chunk begins at 0 and every
    // later one begins one past its length character.
    var charIndex = -1
    // Passed to transform and XORed into every character; the first block uses 72 and the second
    // 67.
    var key = 72
    var secondBlock = false
    // Layout trace: with chunkLength 4, pass one reads [0,4) and leaves charIndex at 4. encoded[4]
    // is the next length, say 3, so pass two reads [5,8), and so on until the block runs out.
    while (true) {
        charIndex++
        val result = encoded.substring(charIndex, charIndex + chunkLength)
        strings[index] = transform(key, toXorChars(result))
        index++
        charIndex += chunkLength
        // If characters remain, the one right after the chunk holds the next chunk's length as its
        // char code.
        if (charIndex < len) {
            chunkLength = encoded[charIndex].code
        } else if (!secondBlock) {
            encoded = ""
            len = encoded.length
            chunkLength = 30
            charIndex = -1
            key = 67
            secondBlock = true
        } else {
            break
        }
    }
    // This unchecked cast relies on every slot having been filled by the loop.
    return strings as Array<String>
}
/**
 * Copies the chunk into a new array. Only a one-character chunk also gets that character XORed
 * with 0x67 before transform; longer chunks pass through unchanged. An empty chunk would make
 * it[0] throw.
 */
private fun toXorChars(str: String): CharArray = str.toCharArray().also { if (it.size < 2) {
    it[0] = (it[0].code xor 0x67).toChar()
} }
/**
 * Works in place on data. Each character is XORed with the block key and with a mask picked by its
 * position, and the result is interned so equal entries share one String instance.
 */
private fun transform(key1: Int, data: CharArray): String {
    val len = data.size
    var key = key1
    var i = 0
    while (i < len) {
        val c = data[i]
        // The mask repeats every 7 characters: index 0 and index 7 both use 0x3a, and index 8 uses
        // 0x0c like index 1.
        val w = i % 7
        val r = when (w) {
            0 -> 0x3a
            1 -> 0x0c
            2 -> 0x5e
            3 -> 0x7e
            4 -> 0x3f
            5 -> 0x2f
            else -> 0x67
        }
        data[i] = (key xor (r) xor c.code).toChar()
        i++
    }
    return String(data).intern()
}

/**
 * Reads its flags (install, integrate, debug, minimize, graphics API, arguments) from the
 * receiving CommandLine. It returns an empty AppNativeApi when the startup tasks end the run
 * early; otherwise it returns a NativeApi wired to the protocol handlers.
 */
fun CommandLine.createToolboxServices(): AppNativeApi {
    // A snapshot is taken at entry, so the check at the end sees the value as it was before setup
    // ran, whatever happens to the global during setup.
    val currentSharedValue = sharedValue
    // The two filters are later handed to ModelUpdater and applied when the application model is
    // built.
    val applicationFilters = ApplicationFilters(arrayOf<ApplicationFilter>(UpdateManagerApplicationsFilter(), VisualStudioApplicationsFilter()))
    // Created first because storage, keychain, settings and the accounts file are all placed in
    // this directory.
    StandardPaths.appLocalDataLocationFile.mkdirs()
    val isInstallOrIntegrate = isInstallMode || isIntegrateIntoSystem
    val storageManager = StorageManagerImpl(StandardPaths.appLocalDataLocationFile / decodedStrings[3], isInstallOrIntegrate)
    // The backend is selected from the data directory. This single keychain is shared by settings,
    // analytics, all three account providers and the Windows keychain fixer.
    val keychain = KeychainImpl(selectBackend(StandardPaths.appLocalDataLocationFile))
    // Takes storage and keychain, so both must exist before it.
    val settingsManager = SettingsManagerImpl(StandardPaths.appLocalDataLocationFile / decodedStrings[2], storageManager, keychain)
    val channelSettingsManager = ChannelSettingsManager()
    val endUserAgreementManager = EndUserAgreementManagerImpl()
    val onboardingManager = OnboardingManagerImpl(storageManager)
    val uiGlobalState = UIGlobalState()
    val notifications = Notifications.create(uiGlobalState)
    val allApplicationsFeed = LocalApplicationsFeed(settingsManager, notifications)
    val progressManager = ProgressManager()
    val enterpriseConfigManager = EnterpriseConfigManagerImpl()
    val certificateManager = CertificateManagerImpl(settingsManager, enterpriseConfigManager)
    val downloadManager = DownloadManagerImpl(settingsManager, certificateManager)
    val backgroundTaskScheduler = BackgroundTaskScheduler(downloadManager)
    val logsDirectoryPath = logsDirectory / decodedStrings[14]
    // OS integration gets its own log file path under the logs directory.
    val osIntegrationManager = OSIntegrationManagerImpl.create(this, logsDirectoryPath)
    try {
        // A true result ends setup here: the empty AppNativeApi is returned and no analytics,
        // accounts, window or tray icon are created. Any Throwable is only logged, and setup then
        // continues as if the result were false.
        if (osIntegrationManager.performStartupTasks(settingsManager)) {
            Logger.info(decodedStrings[18])
            return object : AppNativeApi {}
        }
    }
    catch (e: Throwable) {
        Logger.error(e, decodedStrings[11])
    }
    // The events directory is created eagerly, before the two log paths below are resolved inside
    // it.
    val eventsLogLocation = File(StandardPaths.appLocalDataLocation, decodedStrings[9]).also { it.mkdirs() }
    // Performance metrics are optional. If the constructor throws an Exception it is logged and
    // analytics receives null; Errors are not caught and abort setup.
    val performanceMetrics: PerformanceMetrics? = try {
        PerformanceMetricsImpl()
    } catch (e: Exception) {
        Logger.error(e, decodedStrings[10])
        null
    }
    val deviceId = deviceId()
    // canonicalPath gives an absolute, normalised path for the analytics files, and it can throw
    // IOException.
    val eventLogLocation = (eventsLogLocation / decodedStrings[13]).canonicalPath
    val sentEventLogLocation = (eventsLogLocation / decodedStrings[4]).canonicalPath
    val jetbrainsAnalytics = JetBrainsAnalyticsImpl(
      deviceId,
      eventLogLocation,
      sentEventLogLocation,
      progressManager,
      settingsManager,
      downloadManager,
      storageManager,
      performanceMetrics,
      keychain,
    )
    // Statistics wraps analytics, and from here on it is passed to most managers as the one place
    // where usage is reported.
    val statisticsManager = StatisticsManagerImpl(osIntegrationManager, settingsManager, jetbrainsAnalytics)
    val timeProvider = TimeProvider()
    // One client provider, with its security-code source, is shared by the JetBrains, Space and
    // enterprise account providers.
    val clientProvider = ClientProvider(timeProvider, SecurityCodeProvider())
    val intellijPreferenceManager = IntellijPreferenceManager()
    val jetBrainsAccountProvider = JetBrainsAccountProviderImpl(
      settingsManager,
      intellijPreferenceManager,
      notifications,
      statisticsManager,
      clientProvider,
      keychain,
      downloadManager,
      osIntegrationManager,
      progressManager,
      timeProvider,
    )
    // The accounts file lives in the data directory and is given only to AccountManagerImpl.
    val accountsFile = StandardPaths.appLocalDataLocationFile / decodedStrings[16]
    val spaceAccountProvider = SpaceAccountProviderImpl(
      clientProvider,
      keychain,
      downloadManager,
      osIntegrationManager,
      statisticsManager,
      notifications,
      timeProvider,
      SpaceDetailsProvider,
    )
    // This manager is used twice more: as a protocol handler, and as the source of the
    // join-organisation prompt near the end.
    val enterpriseInvitationManager = EnterpriseInvitationManagerImpl(settingsManager, enterpriseConfigManager, notifications)
    val toolboxEnterpriseAccountProvider = ToolboxEnterpriseAccountProviderImpl(
      downloadManager,
      keychain,
      osIntegrationManager,
      notifications,
      timeProvider,
      enterpriseConfigManager,
      statisticsManager,
      clientProvider,
    )
    // The prompt appears only when login is required. The solid config is read when the user
    // answers, not when the flag was raised, so login starts only on yes and only if a config is
    // present at that moment.
    toolboxEnterpriseAccountProvider.loginRequired { required ->
        if (required) endUserAgreementManager.confirm("Your organization asks you to sign in. Sign in now?") { yes ->
            val config = enterpriseConfigManager.solidConfig.value
            if (yes && config != null) toolboxEnterpriseAccountProvider.launch { toolboxEnterpriseAccountProvider.initiateLogin(config) }
        }
    }
    val windowsKeychainFixer = WindowsKeychainFixer(storageManager, keychain = keychain)
    // Holds the three providers in a fixed order and is later also a protocol handler.
    val accountManager = AccountManagerImpl(
      accountsFile,
      windowsKeychainFixer,
      backgroundTaskScheduler,
      listOf<AccountProviderImpl<*, *>>(
        spaceAccountProvider,
        jetBrainsAccountProvider,
        toolboxEnterpriseAccountProvider
      ),
      statisticsManager
    )
    val signatureManager = SignatureManager()
    val capabilities = Capabilities()
    // Dumped once, right after construction and before any feed loader or filter uses it.
    capabilities.dump()
    // One link updater is shared by the feed JSON loader and the feed location provider.
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    val applicationFeedJsonLoader = ApplicationFeedJSONLoader(signatureManager, capabilities, linkUpdater)
    val applicationFeedDownloader = ApplicationFeedDownloader(
      accountManager,
      settingsManager,
      downloadManager,
      progressManager,
      applicationFeedJsonLoader,
      storageManager
    )
    val feedFilterManager = FeedFilterManagerImpl(downloadManager, accountManager, enterpriseConfigManager)
    val feedLocationProvider = FeedLocationProvider(userIdOnMachine(), linkUpdater, accountManager, settingsManager, storageManager)
    // Combines enterprise feed filtering, feed location, parsing and download into the single
    // remote source that later managers share.
    val remoteApplications = RemoteApplications(
      feedFilterManager,
      feedLocationProvider,
      applicationFeedJsonLoader,
      applicationFeedDownloader
    )
    val osActivation = osIntegrationManager.createActivationHandler(channelSettingsManager, settingsManager)
    val osShellLaunchersScriptNameResolver = OSShellLaunchersScriptNameResolver(channelSettingsManager)
    val osShellLaunchers = OSShellLaunchers(settingsManager, osShellLaunchersScriptNameResolver)
    val applicationHistoryStorage = LocalApplicationsHistoryHolderImpl()
    // Detected applications are derived from the remote feed; LocalApplications merges them with
    // the installed-applications feed.
    val detectedApplicationsFeed = DetectedApplicationsFeed(remoteApplications)
    val localApplications = LocalApplications(allApplicationsFeed, detectedApplicationsFeed, downloadManager, channelSettingsManager, accountManager)
    // Created empty and shared by the project sources, the custom-name section provider, the model
    // updater, the refresher and the managers built later.
    val applicationManagerModelHolder = ApplicationManagerModelHolderImpl()
    val intelliJProjectSource = IntelliJProjectSource(applicationManagerModelHolder, ProjectCache(), osIntegrationManager)
    val spaceProjectSource = SpaceProjectSource(downloadManager, spaceAccountProvider, timeProvider)
    // On Windows a Visual Studio project source is added as a third source; on other systems only
    // IntelliJ and Space projects are listed.
    val projectSources = if (OS.isWindows) {
      listOf(intelliJProjectSource, spaceProjectSource, VisualStudioProjectSource(applicationManagerModelHolder, localApplications))
    } else {
      listOf(intelliJProjectSource, spaceProjectSource)
    }
    // One Space service instance is shared by the service manager and the VCS info provider.
    val spaceServiceImpl = SpaceServiceImpl(spaceAccountProvider, SpaceInstanceVerifier(downloadManager))
    val serviceManagerImpl = ServiceManagerImpl(
      listOf<ServiceImpl<*>>(spaceServiceImpl, DataloreServiceImpl(storageManager)),
      remoteApplications,
      statisticsManager,
      backgroundTaskScheduler
    )
    val spaceVcsInfoProvider = SpaceVcsInfoProvider(spaceServiceImpl)
    val projectsManagerImpl = ProjectsManagerImpl(projectSources, settingsManager, statisticsManager, spaceVcsInfoProvider)
    val applicationPendingActions = ApplicationPendingActions(progressManager)
    val intelliJPluginsProxyImpl = IntelliJPluginsProxyImpl(localApplications, accountManager, settingsManager, downloadManager)
    val snackbarManagerImpl = SnackbarManagerImpl(statisticsManager)
    // Decides update eligibility by comparing remote items against the running Build.version and
    // the capabilities.
    val updateManagerLocalApplicationsFilter = UpdateManagerLocalApplicationsFilter(remoteApplications, settingsManager, capabilities, Build.version)
    // Receives the CommandLine itself (this) along with the shared managers.
    val updateManagerImpl = UpdateManagerImpl(
      remoteApplications,
      localApplications,
      allApplicationsFeed,
      notifications,
      progressManager,
      applicationPendingActions,
      settingsManager,
      capabilities,
      statisticsManager,
      updateManagerLocalApplicationsFilter,
      uiGlobalState,
      snackbarManagerImpl,
      this,
      storageManager,
    )
    val enterpriseAppVersionChecker = EnterpriseAppVersionChecker(
      enterpriseConfigManager,
      downloadManager,
      backgroundTaskScheduler,
      updateManagerImpl,
      snackbarManagerImpl
    )
    val enterpriseApplicationHandler = EnterpriseApplicationHandler(
      downloadManager,
      enterpriseConfigManager,
      accountManager,
      applicationPendingActions,
      progressManager,
      channelSettingsManager,
      localApplications,
      applicationHistoryStorage,
      backgroundTaskScheduler,
      intelliJPluginsProxyImpl
    )
    // Handlers are kept in this order inside ApplicationManagerImpl. The uninstall feedback
    // handler opens the feedback URL only when the user answers yes.
    val applicationHandlers = listOf<ApplicationHandler>(
      channelSettingsManager,
      osActivation,
      osShellLaunchers,
      IntelliJSettings(localApplications, intelliJPluginsProxyImpl),
      enterpriseApplicationHandler,
      ReSharperInstaller(channelSettingsManager, localApplications, progressManager),
      UninstallFeedbackHandler(localApplications) { item, feedback ->
        endUserAgreementManager.confirm("${item.name} was uninstalled. Tell us why in the feedback page?") { yes ->
          if (yes) osIntegrationManager.openUrl(feedback.url)
        }
      }
    )
    val localApplicationsActiveHandler = LocalApplicationsActiveHandler(channelSettingsManager, applicationHistoryStorage)
    val applicationDiskUsageImpl = ApplicationDiskUsageImpl(downloadManager, statisticsManager, settingsManager)
    // The same provider list goes to both the model builder and ApplicationManagerImpl, so
    // settings sections stay consistent between them.
    val settingsModelSectionProviders = listOf<SettingsModelSectionProvider>(
      IntelliJSettingsModelSectionProvider(channelSettingsManager, intelliJPluginsProxyImpl),
      ReSharperSettingsModelSectionProvider(),
      OSShellLaunchersSettingsModelSectionProvider(settingsManager, osShellLaunchersScriptNameResolver),
      CustomNameSettingsModelSectionProvider(applicationManagerModelHolder)
    )
    val applicationManagerModelBuilder = ApplicationManagerModelBuilder(
      settingsManager,
      channelSettingsManager,
      applicationHistoryStorage,
      localApplications,
      settingsModelSectionProviders
    )
    // ModelUpdater builds the model through the builder and writes it to the shared holder; the
    // refresher below drives it together with the update manager.
    val modelUpdater = ModelUpdater(
      localApplications,
      remoteApplications,
      channelSettingsManager,
      applicationManagerModelHolder,
      applicationManagerModelBuilder,
      applicationFilters
    )
    val applicationsRefresher = ApplicationsRefresher(
      localApplications,
      remoteApplications,
      modelUpdater,
      applicationManagerModelHolder,
      storageManager,
      updateManagerImpl,
      notifications,
      spaceAccountProvider
    )
    val applicationManagerImpl = ApplicationManagerImpl(
      localApplications,
      projectsManagerImpl,
      applicationHistoryStorage,
      applicationManagerModelHolder,
      notifications,
      progressManager,
      applicationPendingActions,
      channelSettingsManager,
      settingsManager,
      storageManager,
      downloadManager,
      osActivation,
      applicationHandlers,
      localApplicationsActiveHandler,
      settingsModelSectionProviders,
      statisticsManager,
      snackbarManagerImpl,
      backgroundTaskScheduler,
      accountManager,
      applicationsRefresher
    )
    // Runs on the service manager's scope and only after ApplicationManagerImpl exists, since the
    // migration needs it.
    serviceManagerImpl.launch { migrateDatalore(serviceManagerImpl, applicationManagerImpl, localApplications, snackbarManagerImpl, uiGlobalState) }
    // The answer is forwarded either way: acceptCertificate receives the alias with true or false,
    // on the settings manager's scope.
    certificateManager.onUntrustedCertificatePrompt { request ->
        val question = "Trust the certificate of ${request.subject}, issued by ${request.issuer}, valid from ${request.notBefore} to ${request.notAfter}, fingerprint ${request.fingerprint}?"
        endUserAgreementManager.confirm(question) { accept -> settingsManager.launch { certificateManager.acceptCertificate(request.alias, accept) } }
    }
    // The dialog runs on the Swing thread after the agreement. The user name is prefilled from
    // settings and the password field starts empty. On OK the user name is stored in settings
    // through a new ProxyAuthSettings, while the password goes only to proxyPassword; Cancel
    // changes nothing.
    settingsManager.onProxyCredentialsRequired { proxy ->
        SwingUtilities.invokeLater { endUserAgreementManager.afterAgreement {
            val username = JTextField(settingsManager.settings.value.proxy.auth.username)
            val password = JPasswordField()
            val fields = arrayOf("The proxy $proxy asks for a user name and a password:", username, password)
            if (JOptionPane.showConfirmDialog(null, fields, ToolboxWindow.TITLE, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                settingsManager.settings.update { it.copy(proxy = it.proxy.copy(auth = ProxyAuthSettings(username.text))) }
                settingsManager.proxyPassword = String(password.password)
            }
        } }
    }
    applicationManagerImpl.launch { }
    // Every model emission reports the local entries to statistics for as long as the application
    // manager's scope lives.
    applicationManagerImpl.launch { applicationManagerModelHolder.model.collect { statisticsManager.reportToolStatuses(it.localEntries) } }
    OSShellLaunchersEvents(osShellLaunchers, channelSettingsManager, settingsManager, localApplications, applicationHistoryStorage)
    // Feed installs are offered to the update manager first and then to ApplicationManagerImpl, in
    // list order.
    val feedjetManagerImpl = FeedjetManagerImpl(
      downloadManager,
      progressManager,
      listOf<RemoteFeedItemInstallHandler>(updateManagerImpl, applicationManagerImpl),
      notifications,
      applicationFeedJsonLoader
    )
    val fleetManager = FleetManager(applicationManagerImpl, localApplications, remoteApplications, channelSettingsManager)
    val fleetProtocolHandler = FleetProtocolHandler(
      localApplications,
      remoteApplications,
      applicationPendingActions,
      notifications,
      uiGlobalState,
      fleetManager,
      applicationManagerImpl,
      osIntegrationManager
    )
    val spaceLoginProtocolHandler = SpaceLoginProtocolHandler(serviceManagerImpl)
    // JetBrainsProtocolHandler receives these handlers in this order.
    val protocolHandlers = listOf<ProtocolHandler>(
      feedjetManagerImpl,
      fleetProtocolHandler,
      spaceLoginProtocolHandler,
      accountManager,
      InternalModeProtocolHandler(settingsManager, notifications),
      enterpriseInvitationManager,
      applicationManagerImpl
    )
    val jetbrainsProtocolHandler = JetBrainsProtocolHandler(protocolHandlers)
    // OS links are bulk-updated only once the first detection of local applications has finished.
    applicationManagerImpl.launch { localApplications.awaitInitialDetection(); applicationManagerImpl.bulkUpdateOSLinks() }
    // Written as != false, so the notifier is created when the setting is true and also when it is
    // null; only an explicit false skips it.
    if (settingsManager.settings.value.internal.intelliJNotifications != false) {
        IntelliJUpdateNotifier(
          applicationManagerImpl,
          applicationManagerModelHolder,
          applicationPendingActions,
          updateManagerImpl,
          statisticsManager
        )
    }
    AutoUpdateManager(
      updateManagerImpl,
      settingsManager,
      applicationManagerImpl,
      progressManager,
      applicationPendingActions,
      applicationManagerModelHolder
    ) { }
    // Each settings change passes the new and old values to statistics in that argument order,
    // then lets OS integration and the installed-applications feed re-read the settings manager.
    settingsManager.launch {
        onChange(settingsManager.settings) { old, new ->
            statisticsManager.onSettingsChange(new, old)
            osIntegrationManager.onSettingsChange(settingsManager)
            allApplicationsFeed.onSettingsChange(settingsManager, localApplications)
        }
    }
    accountManager.launch { }
    // The locale from settings is applied before the theme manager and window are constructed.
    setupLocale(settingsManager.settings.value.ui.language.locale)
    val themeManagerImpl = ThemeManagerImpl(settingsManager)
    // A graphics API given on the command line is written into the stored settings, so it also
    // overrides the saved value. The effective value is then read back, which means a saved choice
    // applies when the command line gives none.
    val graphicsApi = this.graphicsApi
    if (graphicsApi != null) {
        settingsManager.settings.update { it.copy(internal = it.internal.copy(graphicsApi = graphicsApi)) }
    }
    val selectedGraphicsApi = settingsManager.settings.value.internal.graphicsApi
    // Default leaves the property unset; any other choice sets it to that API's skikoName.
    if (selectedGraphicsApi != GraphicsApi.Default) {
        System.setProperty(decodedStrings[12], selectedGraphicsApi.skikoName)
    }
    // This property is set on every platform; the next one only on Linux. Both names and values
    // come from the table.
    System.setProperty(decodedStrings[5], decodedStrings[0])
    if (OS.isLinux) {
        System.setProperty(decodedStrings[21], decodedStrings[7])
    }
    val toolboxWindow = ToolboxWindow(
      WindowActivatedAction(applicationManagerImpl, statisticsManager, uiGlobalState, projectsManagerImpl),
      WindowDeactivatedAction(statisticsManager, uiGlobalState),
      themeManagerImpl,
      applicationManagerImpl,
      projectsManagerImpl,
      accountManager,
      updateManagerImpl,
      applicationDiskUsageImpl,
      osIntegrationManager,
      snackbarManagerImpl,
      settingsManager,
      storageManager,
      feedjetManagerImpl,
      endUserAgreementManager,
      ResourceLoader(downloadManager, progressManager),
      statisticsManager,
      enterpriseConfigManager,
      enterpriseInvitationManager,
      serviceManagerImpl,
      onboardingManager,
    )
    // Requires a snapshot build, the debug flag and an environment variable equal to table slot 7.
    // When true, the tray icon receives false as its first argument and no global hotkey is
    // registered.
    val isDebugOnEmulator = Build.isSNAPSHOT && isDebug && System.getenv(decodedStrings[8]) == decodedStrings[7]
    // The tray's callback runs the exit action on the application manager's scope.
    val trayIcon = TrayIcon(!isDebugOnEmulator, themeManagerImpl, uiGlobalState, toolboxWindow) { applicationManagerImpl.launch { TrayIconExitAction(statisticsManager)(this) } }
    // The window is shown at start unless the minimize flag was given.
    if (!isMinimize) {
        uiGlobalState.launch { uiGlobalState.showWindow() }
    }
    SwingUtilities.invokeLater { Thread.currentThread().contextClassLoader }
    if (!isDebugOnEmulator) {
        // The hotkey is applied from the current settings at once and then re-applied on each
        // emission. Because settings is a MutableStateFlow, collect also emits the current value
        // first, so setHotkey is called twice at startup.
        val globalHotkey = GlobalHotkey(trayIcon) { uiGlobalState.showWindow() }
        globalHotkey.setHotkey(settingsManager.settings.value.ui.hotkey)
        settingsManager.launch { settingsManager.settings.collect { globalHotkey.setHotkey(it.ui.hotkey) } }
    }
    // An offered feed item is installed only after the user answers yes, on the application
    // manager's scope.
    feedjetManagerImpl.proposeInstallItem { item ->
        endUserAgreementManager.confirm("Install ${item.presentableFullNameAndVersionAndBuild}?") { yes ->
            if (yes) applicationManagerImpl.launch { feedjetManagerImpl.installFeedjet(item) }
        }
    }
    // The suggested enterprise config is accepted only on yes, on the config manager's scope.
    enterpriseInvitationManager.candidateUserConfig { suggestion ->
        endUserAgreementManager.confirm("Join ${suggestion.config.companyName} at ${suggestion.config.tbeServerUrl}?") { yes ->
            if (yes) enterpriseConfigManager.launch { enterpriseConfigManager.acceptConfigFromLink(suggestion) }
        }
    }
    // Both watchers run on the UI state's scope: one ties UI events to the window, the other ties
    // progress to snackbars.
    uiGlobalState.launch { UIEventWatcher(uiGlobalState, toolboxWindow).run() }
    uiGlobalState.launch { ProgressWatcher(progressManager, uiGlobalState, snackbarManagerImpl, applicationManagerImpl).run() }
    val enterpriseIntelliJAuthManager = EnterpriseIntelliJAuthManager(localApplications, accountManager, enterpriseConfigManager, downloadManager)
    // The last argument shows the main window when the native side asks for it.
    val nativeApi = NativeApi(false, enterpriseIntelliJAuthManager, jetbrainsProtocolHandler) { uiGlobalState.showWindow() }
    // Arguments are logged joined with ", " and then handled once through the native API.
    if (arguments.isNotEmpty()) {
        Logger.info(decodedStrings[20] + arguments.joinToString())
        nativeApi.handleCommandLineArguments(arguments, false)
    }
    // ApplicationHandler.sharedText is cleared only when the snapshot taken at entry was non-null.
    if (currentSharedValue != null) {
        ApplicationHandler.sharedText = ""
    }
    return nativeApi
}

/** Asks [question] on the Swing thread once the end-user agreement is accepted (the agreement first when it is not). */
private fun EndUserAgreementManager.confirm(question: String, answer: (Boolean) -> Unit) = SwingUtilities.invokeLater {
    // The dialog runs on the Swing thread, so answer runs there too. Only the Yes button gives
    // true; No or closing the dialog gives false. Callers move real work onto coroutine scopes
    // with launch.
    afterAgreement { answer(JOptionPane.showConfirmDialog(null, question, ToolboxWindow.TITLE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) }
}
