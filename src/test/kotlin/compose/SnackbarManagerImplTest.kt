/*
 * Tests SnackbarManagerImpl, which shows one snackbar at a time through its current flow. Each
 * showSnackbar call suspends until answer is called, or until SHOW_MILLIS pass and it returns
 * null. The manager is built on a real StatisticsManagerImpl whose dependencies do nothing:
 * default SelfSettings, an OS integration with no effects, and disabled analytics. runTest's
 * virtual clock lets the unanswered case wait its full time without real delay.
 */
package compose

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.JetBrainsAnalytics
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SnackbarManagerImplTest {
    private val settingsManager = object : SettingsManager {
        // With SupervisorJob, one failing child does not cancel the whole scope; tearDown cancels
        // it.
        override val coroutineContext = SupervisorJob() + Dispatchers.IO
        override val settings = MutableStateFlow(SelfSettings())
        override val proxyCredentialsRequired = Signal<String>()
        override val onProxyCredentialsRequired = proxyCredentialsRequired.slot
        override val onModalActionProgress = Signal<String>().slot
        override val onModalActionFinished = Signal<Unit>().slot
        override val isFirstRun = false
        override var proxyPassword = ""
    }
    /**
     * tearDown cancels this manager's coroutine scope before the settings manager's.
     */
    private val statisticsManager = StatisticsManagerImpl(NoOsIntegration, settingsManager, NoAnalytics)
    private val snackbars = SnackbarManagerImpl(statisticsManager)

    @AfterEach
    fun tearDown() {
        statisticsManager.cancel()
        settingsManager.cancel()
    }

    @Test
    fun `the window's answer comes back to the caller, one snackbar at a time`() = runTest {
        // Both calls start before any answer, so the second must wait until the first snackbar is
        // answered.
        val first = async { snackbars.showSnackbar(SnackbarInfo.incompatibleUpdate("2.0", listOf("glibc"))) }
        val second = async { snackbars.showSnackbar(SnackbarInfo("two")) }

        // filterNotNull().first() suspends until a snackbar is shown; the incompatible-update one
        // must come with an action label.
        assertNotNull(snackbars.current.filterNotNull().first().info.actionLabel) // the window shows the button only then
        snackbars.answer(true)
        // The answer given while a snackbar is current becomes the return value of the call that
        // showed it.
        assertEquals(true, first.await())

        // The second snackbar becomes current only once the first has been answered.
        assertEquals("two", snackbars.current.filterNotNull().first().info.message)
        snackbars.answer(false)
        assertEquals(false, second.await())
        // With both answered, current falls back to null.
        assertNull(snackbars.current.value)
    }

    @Test
    fun `a snackbar nobody answers goes away with no answer`() = runTest {
        // Without an answer the call returns null after the display time.
        assertNull(snackbars.showSnackbar(SnackbarInfo("ignored", "Update")))
        // The virtual clock stands at exactly SHOW_MILLIS, so the wait starts when the snackbar is
        // shown and nothing else delays it.
        assertEquals(SnackbarManagerImpl.SHOW_MILLIS, testScheduler.currentTime)
        assertNull(snackbars.current.value)
        snackbars.answer(true) // an answer after it went away is lost
    }

    /**
     * Opens nothing and reports no old paths.
     */
    private object NoOsIntegration : OSIntegrationManager {
        override fun openUrl(url: String) = Unit
        override fun editFile(filename: String) = Unit
        override fun openEventLog(eventLogPath: String) = Unit
        override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration) = emptyList<String>()
        override fun getOldPaths(patterns: List<String>) = emptyList<Pair<String, File>>()
    }

    /**
     * Disabled analytics: the logger is a real FeatureUsageLogger whose writer drops every event,
     * and every other call does nothing.
     */
    private object NoAnalytics : JetBrainsAnalytics {
        override val enabled = false
        override val logFilePath = ""
        override val logger = FeatureUsageLogger(1, "s", Build.version, userIdToBucket("d"), object : FeatureUsageLogWriter {
            override fun log(logEvent: LogEvent) = Unit
        })
        override suspend fun enable(enabled: Boolean) = Unit
        override suspend fun flushEventLogFile() = Unit
        override suspend fun forceSend() = Unit
        override fun logPerformance(cpuOnly: Boolean, onQuit: Boolean) = Unit
        override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) = Unit
        override fun addServiceState(serviceManager: ServiceManager) = Unit
        override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) = Unit
        override fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) = Unit
        override fun addUserStates(accountManager: AccountManager) = Unit
    }
}
