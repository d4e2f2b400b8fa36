/*
 * Checks how StatisticsManagerImpl follows the statistics setting, and what the events written
 * through its logger contain. A settings manager holding a MutableStateFlow of SelfSettings drives
 * the manager, which switches EventLogAnalytics on and off through enable. enable opens or closes
 * a buffered writer, and FeatureUsageLogger hands each event to a callback that appends it as one
 * JSON line. forcedDumpJBAnalytics is called before each read, because the lines only reach the
 * file once the writer is flushed. readEventLog parses the file back into LogEvent objects.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager
import java.io.BufferedWriter
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// JetBrainsAnalyticsImpl, which writes the event log in the program, cannot be built here: its string table is
// empty, so the class fails when it is loaded (and with it LogWriter, which hands events to it). These tests go
// through StatisticsManagerImpl -- which turns recording on and off from the statistics setting -- and the
// first-commit event data of ExtensionProjectSuccess and ExtensionHostSuccess, into an event log written
// the way JetBrainsAnalyticsImpl writes it: one LogEvent per line as JSON, only while recording is enabled.
class StatisticsManagerImplTest {
    private val logFile: File = Files.createTempDirectory("event-log").toFile().resolve("events.log")
    private val settingsManager = TestSettingsManager()
    private val analytics = EventLogAnalytics(logFile.path)
    /**
     * lateinit, because each test sets the settings first and only then builds the manager;
     * tearDown expects every test to have built one.
     */
    private lateinit var statisticsManager: StatisticsManagerImpl

    @AfterEach
    fun tearDown() {
        // Both managers are coroutine scopes, so they are stopped before the temporary directory
        // is deleted.
        statisticsManager.cancel()
        settingsManager.cancel()
        logFile.parentFile.deleteRecursively()
    }

    @Test
    fun `an event recorded through the statistics manager lands in the event log`() = runBlocking {
        settingsManager.settings.value = SelfSettings(statistics = StatisticsSettings(enabled = true))
        statisticsManager = StatisticsManagerImpl(NoOsIntegration, settingsManager, analytics)
        // enable is applied asynchronously, so the test polls until the writer is open; events
        // logged before then would meet a null writer and be dropped.
        awaitEnabled(true)

        // The success classes supply the event data, including successful = true.
        statisticsManager.logger.logVararg(Fus.Counters.Extension.project, ExtensionProjectSuccess("IDEA-U", "git", "clone"))
        statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate, ExtensionHostSuccess("IDEA-U"))
        // The lambda fills in the fields of the settings state event.
        statisticsManager.logger.logVararg(Fus.States.Settings.tools) {
            it.field = FusEnums.ToolSettingsField.RENAME_USAGES
            it.state = FusEnums.State.of(true)
            it.amount = 2
        }
        statisticsManager.logger.log(Fus.Counters.Account.login, FusEnums.Account.JBA, FusEnums.LoginMethod.TOKEN)
        statisticsManager.forcedDumpJBAnalytics()

        val events = readEventLog()
        assertEquals(listOf("toolbox.extension" to "project", "toolbox.extension" to "navigate", "toolbox.state.settings" to "tools",
                            "toolbox.account" to "login"),
                     events.map { it.group.id to it.event.id })
        assertEquals(mapOf("host" to "IDEA-U", "protocol" to "git", "action" to "clone", "successful" to true), events[0].event.data)
        assertEquals(mapOf("host" to "IDEA-U", "successful" to true), events[1].event.data)
        // Numbers come back from JSON as Long, hence 2L, and a true state is written as ENABLED.
        assertEquals(mapOf("field" to "RENAME_USAGES", "state" to "ENABLED", "amount" to 2L), events[2].event.data)
        // The enum values are written by name under the event's own field names.
        assertEquals(mapOf("account" to "JBA", "method" to "TOKEN"), events[3].event.data)
        // session, build and bucket are the values given to FeatureUsageLogger in
        // EventLogAnalytics.
        assertTrue(events.all { it.session == "test-session" && it.build == Build.version && it.bucket == userIdToBucket(DEVICE) })
        assertTrue(events.all { it.time > 0 })
    }

    @Test
    fun `nothing is recorded while the statistics setting forbids it`() = runBlocking {
        settingsManager.settings.value = SelfSettings(statistics = StatisticsSettings(enabled = true))
        statisticsManager = StatisticsManagerImpl(NoOsIntegration, settingsManager, analytics)
        awaitEnabled(true)
        statisticsManager.logger.log(Fus.Counters.Performance.windowActivated)
        statisticsManager.forcedDumpJBAnalytics()
        // Event ids are the logger's own ids, such as window.activated for windowActivated.
        assertEquals(listOf("window.activated"), readEventLog().map { it.event.id })

        // Turning the setting off leads to enable(false), which closes the writer and sets it to
        // null, so later log calls write nothing.
        settingsManager.settings.value = settingsManager.settings.value.copy(statistics = StatisticsSettings(enabled = false))
        awaitEnabled(false)
        statisticsManager.logger.log(Fus.Counters.Performance.windowDeactivated)
        statisticsManager.logger.logVararg(Fus.Counters.Extension.project, ExtensionProjectSuccess("IDEA-U", "git", "clone"))
        statisticsManager.forcedDumpJBAnalytics()

        // The file still holds the line written before statistics were turned off, because closing
        // the writer leaves its content in place.
        assertEquals(listOf("window.activated"), readEventLog().map { it.event.id })
    }

    @Test
    fun `with statistics off from the start the event log stays empty`() = runBlocking {
        // The settings stay at the SelfSettings default, which the check below shows to have
        // statistics off.
        statisticsManager = StatisticsManagerImpl(NoOsIntegration, settingsManager, analytics)
        statisticsManager.logger.log(Fus.Counters.Performance.heartbeat)
        statisticsManager.forcedDumpJBAnalytics()

        assertEquals(false, settingsManager.settings.value.statistics.enabled)
        // The file was never opened, so readEventLog returns an empty list through its exists
        // check.
        assertEquals(emptyList<LogEvent>(), readEventLog())
    }

    private suspend fun awaitEnabled(enabled: Boolean) = withTimeout(5_000) {
        // Polls every 10 ms for up to 5 s; enabled changes only inside enable.
        while (analytics.enabled != enabled) delay(10)
    }

    /**
     * Blank lines are skipped; every other line must be one JSON-encoded LogEvent.
     */
    private fun readEventLog(): List<LogEvent> =
        if (!logFile.exists()) emptyList()
        else logFile.readLines().filter { it.isNotEmpty() }.map { Json.decodeFromString(LogEvent.serializer(), it) }

    /** Records the logger's events into the event log file at [logFilePath] while enabled. */
    private class EventLogAnalytics(override val logFilePath: String) : JetBrainsAnalytics {
        /**
         * Non-null only while enabled, and read and replaced only under the lock of this object.
         */
        private var writer: BufferedWriter? = null
        override var enabled = false
            private set

        /**
         * The session id, build version and the bucket derived from DEVICE are stamped onto every
         * event, which the first test checks.
         */
        override val logger = FeatureUsageLogger(1, "test-session", Build.version, userIdToBucket(DEVICE), object : FeatureUsageLogWriter {
            // Locks on the analytics object rather than the anonymous writer, so a write can't
            // overlap enable swapping the writer.
            override fun log(logEvent: LogEvent) = synchronized(this@EventLogAnalytics) {
                writer?.apply {
                    write(Json.encodeToString(LogEvent.serializer(), logEvent))
                    newLine()
                }
                // Unit is returned explicitly, because synchronized yields the value of its block
                // and writer?.apply would yield the writer.
                Unit
            }
        })

        override suspend fun enable(enabled: Boolean) = synchronized(this) {
            this.enabled = enabled
            // The old writer is closed before a new one opens, so at most one is open at a time.
            writer?.close()
            // writer() opens the file without append, so every enable(true) starts an empty log.
            writer = if (enabled) File(logFilePath).writer(Charsets.UTF_8).buffered() else null
        }

        /**
         * Flushes the buffered lines so readEventLog can see them; does nothing while disabled.
         */
        override suspend fun flushEventLogFile() = synchronized(this) { writer?.flush(); Unit }

        /**
         * The remaining hooks are not needed by these tests and do nothing.
         */
        override suspend fun forceSend() = Unit
        override fun logPerformance(cpuOnly: Boolean, onQuit: Boolean) = Unit
        override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) = Unit
        override fun addServiceState(serviceManager: ServiceManager) = Unit
        override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) = Unit
        override fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) = Unit
        override fun addUserStates(accountManager: AccountManager) = Unit
    }

    private class TestSettingsManager : SettingsManager {
        /**
         * SupervisorJob gives the settings manager a job of its own, which tearDown cancels.
         */
        override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
        /**
         * The tests assign new SelfSettings values here to change the statistics setting.
         */
        override val settings = MutableStateFlow(SelfSettings())
        override val proxyCredentialsRequired = Signal<String>()
        override val onProxyCredentialsRequired = proxyCredentialsRequired.slot
        override val onModalActionProgress = Signal<String>().slot
        override val onModalActionFinished = Signal<Unit>().slot
        override val isFirstRun = false
        override var proxyPassword = ""
    }

    /**
     * No OS integration is needed: every call does nothing or returns an empty list.
     */
    private object NoOsIntegration : OSIntegrationManager {
        override fun openUrl(url: String) = Unit
        override fun editFile(filename: String) = Unit
        override fun openEventLog(eventLogPath: String) = Unit
        override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration) = emptyList<String>()
        override fun getOldPaths(patterns: List<String>) = emptyList<Pair<String, File>>()
    }

    private companion object {
        /**
         * Turned into a bucket with userIdToBucket both for the logger and for the expected value
         * in the first test.
         */
        const val DEVICE = "test-device"
    }
}
