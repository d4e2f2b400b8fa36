/*
 * Collects feature-usage events, appends them as one JSON object per line to a local log file, and
 * periodically validates and uploads them. Events reach the FeatureUsageLogger, which hands them
 * to logWriter; logWriter pushes them into logEventChannel, and a background coroutine writes each
 * one under eventLogFileMutex. After each write, that coroutine runs the throttled heartbeat,
 * state and send checks. A send first refreshes a remote XML config, which sets the upload URL, a
 * sampling permission and the validation whitelist. It then reads the log file back, builds and
 * validates a report, posts it or only records it locally, and truncates the file. Methods ending
 * in Unsafe expect the caller to already hold eventLogFileMutex.
 */
package com.jetbrains.toolbox

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.intellij.internal.statistic.eventLog.validator.ValidationRuleStorage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.Jsonx
import com.jetbrains.toolbox.datamodel.JsonxPrettyPrinted
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusEnums.ToolboxSettingsField
import com.jetbrains.toolbox.fus.FusEnums.Uptime
import com.jetbrains.toolbox.manager.ServiceManager

import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.Instant.EPOCH
import java.time.Instant.now
import java.util.Arrays
import java.util.LinkedHashSet
import java.util.UUID

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * The default context pairs a SupervisorJob with the IO dispatcher, so a failure in one launched
 * child does not cancel the event-writing loop or the other children.
 */
class JetBrainsAnalyticsImpl(private val deviceId: String,
                             override val logFilePath: String,
                             sentEventsFile: String,
                             private val progressManager: ProgressManager,
                             val settingsManager : SettingsManager,
                             private val downloadManager : DownloadManager,
                             private val storageManager : StorageManagerImpl,
                             private val performanceMetrics: PerformanceMetrics?,
                             private val keychain: Keychain,
                             override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) : JetBrainsAnalytics, CoroutineScope {


  /**
   * Used only by reportSendingEventsUnsafe, to write a readable copy of the last report to the
   * sent-events file.
   */
  private val jsonPrettyPrinted = Json(JsonxPrettyPrinted) { }
  /**
   * Changed only through enable/enableUnsafe; while false the writer stays null, so consumed
   * events are not written anywhere.
   */
  override var enabled: Boolean = false
    private set
  /**
   * Null until logging is enabled; every read or replacement happens while eventLogFileMutex is
   * held.
   */
  var eventLogFileWriter: BufferedWriter? = null
  /**
   * Overwritten on every send attempt with the latest report, so it only ever holds one report.
   */
  private val sentEvents : File = File(sentEventsFile)

  /**
   * Upload endpoint taken from the remote config; it stays empty until processFUSAssistant
   * succeeds.
   */
  private var url: String = ""

  /**
   * Sending is skipped until a remote config has been parsed successfully at least once.
   */
  private var fusAssistantProcessed = false

  /**
   * When false, reports are logged locally and discarded instead of being posted to url.
   */
  private var actualSendingPermitted = false

  /**
   * Every timestamp starts at EPOCH, so the first check of each throttle always passes.
   */
  private var myHeartbeatDumpedAt: Instant = EPOCH
  private var myStateDumpedAt: Instant = EPOCH
  private var myUserStateDumpedAt: Instant = EPOCH
  private var myServiceStateDumpedAt: Instant = EPOCH
  private var myToolsStatesDumpedAt: Instant = EPOCH
  /**
   * Absolute paths of application directories already logged since the last daily refresh;
   * insertion order is kept.
   */
  private val myToolsDumped: MutableSet<String> = LinkedHashSet()
  private var myProjectsStatesDumpedAt: Instant = EPOCH
  private var myPerformanceDumpedToLogAt: Instant = EPOCH
  private var myBaselineDumpedAt: Instant = EPOCH


  /**
   * EPOCH here makes the first backgroundSend call attempt a send immediately.
   */
  private var myLastSendAt = EPOCH
  private val myStartTime = now()

  // Starts locked; released once the background writer is running
  val eventLogFileMutex = Mutex(true)

  /**
   * This must stay declared above validationRuleStorage: its initializer runs first, and the later
   * assignment from the bundled resource would otherwise be overwritten by this 0.
   */
  private var lastProcessedWhitelistHash = 0

  companion object {
    /**
     * Each table is built once at class initialization by unpack, and its entries are referenced
     * by index throughout the class.
     */
    private val STRINGS = unpack(64, 0x51, intArrayOf(96, 106, 25, 127, 47, 83, 81),
                                 PackedStrings("", 8, 5),
                                 PackedStrings("", 13, 43))
    private val COMPANION_STRINGS = unpack(3, 0x18, intArrayOf(92, 92, 1, 110, 30, 76, 24),
                                           PackedStrings("", 2, 63))
    private val RAW_EVENTS_STRINGS = unpack(2, 1, intArrayOf(55, 22, 51, 18, 100, 102, 1),
                                            PackedStrings("", 47, 76))
    private val SEND_STRINGS = unpack(6, 0x36, intArrayOf(33, 122, 113, 115, 21, 90, 54),
                                      PackedStrings("", 5, 56),
                                      PackedStrings("", 18, 44))

    /**
     * A UUID string has 36 characters, so this keeps its last 12 hex digits; it lives in the
     * companion, so every instance in the process shares it.
     */
    val sessionId = UUID.randomUUID().toString().substring(24, 36)
    /**
     * Capacity of logEventChannel; once it is full, trySend in logWriter fails and the event is
     * lost.
     */
    private const val EVENT_BUFFER_SIZE = 1000
    /**
     * Events per report record; for example, 450 events become records of 200, 200 and 50.
     */
    private const val RECORD_SIZE = 200

    fun isOSVersion(logEvent: LogEvent): Boolean {
      return logEvent.group.id == Fus.States.OS.group.id && logEvent.event.id == Fus.States.OS.version.eventId
    }

    /**
     * toMutableMap produces a new map, so the incoming event is left untouched and only the
     * returned copy has the two data entries replaced.
     */
    fun fixOSVersion(logEvent: LogEvent): LogEvent {
      val data = logEvent.event.data.toMutableMap()
      data[COMPANION_STRINGS[0]] = COMPANION_STRINGS[2]
      data[COMPANION_STRINGS[1]] = ""
      return logEvent.copy(event = logEvent.event.copy(data = data))
    }

    /** A run of length-prefixed entries and the key it was encoded with. */
    private class PackedStrings(val data: String, val firstLength: Int, val key: Int)

    /** Rebuilds a string table from its packed, encoded runs. */
    private fun unpack(size: Int, mask: Int, pattern: IntArray, vararg runs: PackedStrings): Array<String> {
      /**
       * Slots are filled in order across all runs, so the result is the runs' entries
       * concatenated; the unchecked cast assumes the runs fill all size slots.
       */
      val table = arrayOfNulls<String>(size)
      var index = 0
      for (run in runs) {
        var length = run.firstLength
        // The first entry has no prefix character, and its length comes from firstLength. Each
        // later entry is preceded by one character whose code is that entry's length. Starting at
        // -1 lets the increment land on 0 first and then step over each prefix character.
        var position = -1
        while (true) {
          position++
          table[index++] = decode(run.key, toMaskedChars(run.data.substring(position, position + length), mask), pattern)
          position += length
          if (position >= run.data.length) {
            break
          }
          // Read the next entry's length from the prefix character that sits where the previous
          // entry ended.
          length = run.data[position].code
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * Only single-character entries are XORed with the mask; longer entries pass through
     * unchanged.
     */
    private fun toMaskedChars(text: String, mask: Int): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with the pattern value at position i mod 7, so
     * pattern needs at least seven elements. Interning makes equal results share one instance.
     */
    private fun decode(key: Int, chars: CharArray, pattern: IntArray): String {
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor pattern[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }

  val logEventChannel = Channel<LogEvent>(EVENT_BUFFER_SIZE)


  /**
   * Wraps the config refresh in a RepeatAfterPeriod with a one-day period. processFUSAssistant
   * runs only when the download yields a parsed document.
   */
  private val updateFusAssistant = RepeatAfterPeriod(Duration.ofDays(1)) { downloadFUSAssistant()?.let { processFUSAssistant(it) } }

  val json = Json(Jsonx) { }

  /**
   * The storage is seeded from a bundled resource, so validation works before any download. The
   * hash of the resource bytes is recorded so that an identical whitelist download is not parsed
   * again.
   */
  private val validationRuleStorage = SimpleValidationRuleStorage(parseMetadata(javaClass.getResourceAsStream(STRINGS[32]).use { it.readAllBytes() }.also { lastProcessedWhitelistHash = Arrays.hashCode(it) }.toString(Charsets.UTF_8)), { EventLogBuild.fromString(it) })

  /**
   * The validator holds the same storage instance, so later update calls on the storage take
   * effect here without rebuilding the validator.
   */
  val validator: SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>> = SensitiveDataValidator(validationRuleStorage)

  init {
    // Writes logged events to the event log file, one JSON object per line
    launch {
      // The loop ends only when the channel is closed.
      for (logEvent in logEventChannel) {
        // The lock is taken per event, so a flush, reset or enable never interleaves with a
        // partially written line.
        eventLogFileMutex.withLock {
          eventLogFileWriter?.apply {
            write(json.encodeToString(LogEvent.serializer(), logEvent))
            newLine()
          }
        }
        // These checks log through logger, which feeds the same channel, so their events are
        // written by later turns of this loop. backgroundSend takes the mutex itself, which is why
        // it runs after the lock above is released.
        heartbeat()
        addStates()
        backgroundSend()
      }
    }
    launch {
      // The mutex was created locked without an owner, so this coroutine can release it; until
      // then, writes, flushes and enable calls all wait.
      eventLogFileMutex.unlock()
    }
  }

  private val logWriter = object : FeatureUsageLogWriter {
    override fun log(logEvent: LogEvent) {
      // trySend never suspends the caller; if the buffer is full or the channel is closed, the
      // event is dropped silently.
      logEventChannel.trySend(logEvent)
    }
  }

  override val logger: FeatureUsageLogger = FeatureUsageLogger(1,
                                                               sessionId,
                                                               Build.version,
                                                               userIdToBucket(deviceId),
                                                               logWriter)

  suspend fun backgroundSend() {
    // statisticsPeriod is in milliseconds; for example, with 3600000 and a last send at 10:00, the
    // first event after 11:00 triggers a send.
    val nextSend = myLastSendAt.plusMillis(settingsManager.settings.value.internal.statisticsPeriod)
    if (now().isAfter(nextSend)) {
      flushReadSendAndReset()
    }
  }


  private suspend fun flushReadSendAndReset() {
    updateFusAssistant.performIfNecessary()
    // Without a processed config, pushing myLastSendAt forward makes the next attempt wait a full
    // period while the log file keeps growing.
    if (!fusAssistantProcessed) {
      Logger.warn(STRINGS[34])
      myLastSendAt = now()
      return
    }

    // Reading, sending and truncating all happen under one lock, so no event can be written
    // between reading the file and resetting it.
    eventLogFileMutex.withLock {
      // Buffered lines must reach disk before getRawEventsUnsafe reads the file, or they would be
      // missed and then lost on reset.
      flushEventLogFileUnsafe()


      if (enabled) {
        val metricsReport = readMetricsFromFileUnsafe()
        // When the file holds no parsable events, myLastSendAt is left unchanged, so the send is
        // attempted again after the next event.
        if (metricsReport != null) {
          if (actualSendingPermitted)
            sendMetricsAndResetLogFileUnsafe(metricsReport)
          else {
            // Without permission, the report is recorded locally as not sent, the events are
            // discarded and the period restarts.
            reportSendingEventsUnsafe(metricsReport, true)
            resetLogFileUnsafe()
            myLastSendAt = now()
          }
        }
      }
      else
      {
        // When disabled, the reset only closes the writer, because resetLogFileUnsafe reopens it
        // only while enabled.
        resetLogFileUnsafe()
      }

    }
  }

  override suspend fun flushEventLogFile() {
    eventLogFileMutex.withLock {
      flushEventLogFileUnsafe()
    }
  }

  private suspend fun flushEventLogFileUnsafe() {
    // Runs in this class's own IO-backed context, so the blocking flush stays off the caller's
    // thread.
    withContext(coroutineContext) {
      eventLogFileWriter?.flush()
    }
  }

  override suspend fun enable(enabled : Boolean) {
    eventLogFileMutex.withLock { enableUnsafe(enabled) }
  }

  /**
   * Caller must hold eventLogFileMutex. A repeated value is a no-op. Any change resets the file:
   * enabling opens a fresh, truncated writer and queues baseline metrics, while disabling just
   * closes the writer.
   */
  suspend fun enableUnsafe(enabled: Boolean) {
    if (this.enabled == enabled) {
      return
    }
    this.enabled = enabled
    resetLogFileUnsafe()
    if (enabled) {
      addBaselineMetrics()
    }
  }

  fun heartbeat() {
    // 5 * 60 * 1000 = 300000 ms, so at most one heartbeat every five minutes, each preceded by a
    // refresh of performance data.
    if (now() >= myHeartbeatDumpedAt.plusMillis(5 * 60 * 1000L)) {
      performanceMetrics?.updatePerformanceData()
      logger.log(Fus.Counters.Performance.heartbeat)
      myHeartbeatDumpedAt = now()
    }
  }

  /**
   * Skips the period check but still needs a processed config and enabled logging to upload;
   * performance counters are logged first so they join the queue.
   */
  override suspend fun forceSend() {
    addPerformance()
    flushReadSendAndReset()
  }


  /**
   * With forced set, every field is logged. Otherwise only fields that differ between the old and
   * new settings are logged. For example, ROLLBACK is true for a channelHistory of 2 and false for
   * 1.
   */
  override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
    if (forced || oldSettings.update.installAutomatically != newSettings.update.installAutomatically) {
      addToolboxSettingsState(ToolboxSettingsField.AUTOUPDATE_TOOLBOX, newSettings.update.installAutomatically)
    }
    if (forced || oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
      addToolboxSettingsState(ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS, newSettings.tools.updateAllAutomatically)
    }
    if (forced || oldSettings.ui.hotkey != newSettings.ui.hotkey) {
      addToolboxSettingsState(ToolboxSettingsField.GLOBAL_HOTKEY, newSettings.ui.hotkey.isNotEmpty())
    }
    if (forced || newSettings.channelHistory != oldSettings.channelHistory) {
      addToolboxSettingsState(ToolboxSettingsField.ROLLBACK, newSettings.channelHistory > 1)
    }
    if (forced || oldSettings.autostart != newSettings.autostart) {
      addToolboxSettingsState(ToolboxSettingsField.AUTORUN, newSettings.autostart)
    }
    if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
      addToolboxSettingsState(ToolboxSettingsField.SHELL_SCRIPTS, newSettings.shellScripts.enabled)
    }
    val installDirectory = newSettings.getApplicationInstallDirectory()
    if (forced || oldSettings.getApplicationInstallDirectory() != installDirectory) {
      // A custom location counts only when the directory is non-empty and differs from the
      // standard local data location.
      addToolboxSettingsState(ToolboxSettingsField.CUSTOM_LOCATION,
                              installDirectory.isNotEmpty() && installDirectory != StandardPaths.appLocalDataLocation)
    }
    if (forced || oldSettings.ui.theme != newSettings.ui.theme) {
      logger.log(Fus.States.Settings.theme, newSettings.ui.theme)
    }
    if (forced || oldSettings.ui.language != newSettings.ui.language) {
      logger.log(Fus.States.Settings.language, newSettings.ui.language.toString())
    }
    if (forced){
      logger.log(Fus.States.Settings.proxy, if (newSettings.proxy.enabled) newSettings.proxy.type else ProxyType.DISABLED)
      return
    }
    // Logs DISABLED when the proxy was just turned off, and the type when it was just turned on or
    // the type changed. A type change while the proxy stays off also logs the type; otherwise
    // nothing is logged.
    val newProxy = if (oldSettings.proxy.enabled != newSettings.proxy.enabled && !newSettings.proxy.enabled) {
      ProxyType.DISABLED
    } else if (oldSettings.proxy.enabled != newSettings.proxy.enabled && newSettings.proxy.enabled || oldSettings.proxy.type != newSettings.proxy.type) {
      newSettings.proxy.type
    } else null
    newProxy?.let {
      logger.log(Fus.States.Settings.proxy, it)
    }
  }

  override fun addServiceState(serviceManager: ServiceManager) {
    // Counts of the two service-instance kinds are logged at most once a day.
    if (isTimeToDump(myServiceStateDumpedAt)) {
      val serviceInstances: List<ServiceInstance> = serviceManager.serviceInstances.value
      val dataloreCount = serviceInstances.count { dataloreServiceInstance -> dataloreServiceInstance is DataloreServiceInstance }
      val spaceCount = serviceInstances.count { spaceServiceInstance -> spaceServiceInstance is SpaceServiceInstance }
      logger.log(Fus.States.Common.services, dataloreCount, spaceCount)
      myServiceStateDumpedAt = now()
    }
  }

  override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
    // The daily timestamp advances only when the list is non-empty, so an empty list does not use
    // up the day's refresh.
    val updateEntries = isTimeToDump(myToolsStatesDumpedAt) && localEntries.isNotEmpty()
    addToolsStates(localEntries, updateEntries)
    addToolsCountStates(localEntries, updateEntries)
    if (updateEntries) {
      myToolsStatesDumpedAt = now()
    }
  }

  override fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) {
    // Every project whose type is not Local is counted as remote; an empty list leaves the
    // timestamp unchanged.
    if (isTimeToDump(myProjectsStatesDumpedAt) && projectEntries.isNotEmpty()) {
      val localProjects = mutableListOf<ApplicationManagerModelProjectEntry>()
      val remoteProjects = mutableListOf<ApplicationManagerModelProjectEntry>()
      for (projectEntry in projectEntries) {
        if (projectEntry.project.type == ProjectType.Local) {
          localProjects.add(projectEntry)
        } else {
          remoteProjects.add(projectEntry)
        }
      }

      logger.logVararg(Fus.States.Common.localProjectCount) { it.count = localProjects.size }
      logger.logVararg(Fus.States.Common.remoteProjectCount) { it.count = remoteProjects.size }

      myProjectsStatesDumpedAt = now()
    }
  }

  /**
   * Performance data is refreshed on every call, but metrics go to the log at most once a minute,
   * or always on quit. Any Throwable is caught and logged at info level, so performance logging
   * never throws to the caller.
   */
  override fun logPerformance(cpuOnly: Boolean, onQuit: Boolean) {
    try {
      performanceMetrics?.updatePerformanceData(cpuOnly)
      if (now().isAfter(myPerformanceDumpedToLogAt.plusMillis(60 * 1000L)) || onQuit) {
        myPerformanceDumpedToLogAt = now()
        performanceMetrics?.logMetrics()
        if (onQuit) {
          val uptimeDuration = Duration.between(myStartTime, now())
          // toHoursPart and the other part methods give the remainder within the next larger unit;
          // for example, 26h 3m 4s becomes days 1, hours 2, minutes 3, seconds 4.
          val uptime = Uptime.of(uptimeDuration)
          val days = uptimeDuration.toDays()
          val hours = uptimeDuration.toHoursPart()
          val minutes = uptimeDuration.toMinutesPart()
          val seconds = uptimeDuration.toSecondsPart()
          Logger.info(STRINGS[18] + uptime + STRINGS[4] + "$days" + STRINGS[24] + "$hours" + STRINGS[50] + "$minutes" + STRINGS[54] + "$seconds" + STRINGS[9])
          logger.log(Fus.Counters.Performance.uptime, uptime)
          addPerformance()
        }
      }
    }
    catch (e :Throwable)
    {
      Logger.info(e, STRINGS[22])
    }
  }

  fun addStates() {
    if (isTimeToDump(myStateDumpedAt)) {
      // Comparing against default SelfSettings with forced set logs every settings field once a
      // day.
      addSettingsStates(settingsManager.settings.value, SelfSettings(), true)
      logger.log(Fus.States.UI.tabs, storageManager.storage.value.selectedMainPageTab)
      logger.log(Fus.States.OS.name, OSforStatistics)
      logger.log(Fus.States.OS.version, OSFlavorForStatistics, OSVersionForStatistics)
      logger.log(Fus.States.OS.architecture, OS.cpuArch)
      keychainBackend(keychain)?.let {
        logger.log(Fus.States.OS.keychain, it)
      }

      myStateDumpedAt = now()
    }
  }

  override fun addUserStates(accountManager: AccountManager) {
    if (isTimeToDump(myUserStateDumpedAt)) {
      logger.log(Fus.States.User.authenticated, accountManager.jba.accounts.value.isNotEmpty(), accountManager.space.accounts.value.isNotEmpty())
      myUserStateDumpedAt = now()
    }
  }


  private suspend fun getRawEventsUnsafe() : List<LogEvent> = withContext(Dispatchers.IO) {
    // Empty lines and lines that fail to decode are skipped, with a logged error for the latter,
    // so one corrupt line does not abort the read.
    File(logFilePath).readLines().mapNotNull {
      var event: LogEvent?
      if (it.isEmpty()) {
        event = null
      }
      else{
        try {
          event = json.decodeFromString<LogEvent>(it)
        } catch (t: Throwable){
          Logger.error(t, RAW_EVENTS_STRINGS[1] + it + " " + t.message)

          event = null
        }
      }
      event
    }
  }


  private suspend fun resetLogFileUnsafe() {
    // Closes and drops the writer, then reopens it only while enabled; the reopen truncates the
    // file.
    withContext(coroutineContext) {
      eventLogFileWriter?.close()
      eventLogFileWriter = null
      if (enabled) {
        initLogFileUnsafe()
      }
    }
  }

  private suspend fun initLogFileUnsafe() {
    withContext(coroutineContext) {
      val logFile = File(logFilePath)
      // Parent directories are created on demand; the writer opens without append, so existing
      // content is overwritten.
      logFile.parentFile.mkdirs()
      eventLogFileWriter = logFile.writer(Charsets.UTF_8).buffered()
    }
  }


  private fun addToolsStates(localEntries: List<ApplicationManagerModelLocalEntry>, updateEntries: Boolean) {
    // A daily refresh clears the set, so every tool is logged again. Between refreshes, only tools
    // not seen before, such as new installs, are logged.
    if (updateEntries) {
      myToolsDumped.clear()
    }

    var customSettingsCount = 0
    var renameUsageCount = 0
    var eapCount = 0
    for (localEntry in localEntries) {
      val toolId = localEntry.localItem.applicationDir.absolutePath
      if (!myToolsDumped.contains(toolId)) {
        val remoteItem = localEntry.rootItem
        val toolSettings = localEntry.settingsModel
        val channelSettings = localEntry.settings ?: ChannelSettings()
        val quality = channelSettings.filter.quality
        val intellij = toolSettings.intellij
        val customSettings = if (intellij?.dataLocation.isNullOrEmpty()) STRINGS[46] else {
          customSettingsCount++
          STRINGS[19]
        }
        val renameUsages = if (channelSettings.customName.isNullOrEmpty()) STRINGS[11] else {
          renameUsageCount++
          STRINGS[7]
        }
        // Counts tools whose quality is ranked below this reference quality, using
        // ApplicationQuality.isBetterThan.
        if (ApplicationQuality(name = STRINGS[43], order = 10000).isBetterThan(quality)) {
          eapCount++
        }
        logger.logVararg(Fus.States.Common.installedTools) {
          it.toolId = remoteItem.toolId
          it.channel = channelSettings.channel
          it.quality = quality
          it.updateChannel = toolSettings.intellijUpdateChannel
          it.customSettings = customSettings
          it.renameUsages = renameUsages
        }
        myToolsDumped.add(toolId)
      }
    }
    // The counts cover only tools logged in this call, and the summary states are emitted only on
    // the daily refresh.
    if (updateEntries) {
      addToolSettingsState(ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES, customSettingsCount > 0, customSettingsCount)
      addToolSettingsState(ToolSettingsField.RENAME_USAGES, renameUsageCount > 0, renameUsageCount)
      addToolSettingsState(ToolSettingsField.EAP_ENABLED, eapCount > 0, eapCount)
    }
  }

  private fun addToolsCountStates(localEntries: List<ApplicationManagerModelLocalEntry>, updateEntries: Boolean) {
    if (!updateEntries) {
      return
    }
    var customCount = 0
    var publicCount = 0
    for (localEntry in localEntries) {
      // Detected entries count as public, and every other entry counts as custom.
      if (localEntry.isDetected) {
        publicCount++
      } else {
        customCount++
      }
    }
    logger.log(Fus.States.Common.toolCount, customCount, publicCount)
  }

  private fun addToolboxSettingsState(field: ToolboxSettingsField, state: Boolean) {
    logger.log(Fus.States.Settings.toolbox, field, State.of(state))
  }

  private fun addToolSettingsState(field: ToolSettingsField, state: Boolean, amount: Int? = null) {
    logger.logVararg(Fus.States.Settings.tools) {
      it.field = field
      it.state = State.of(state)
      it.amount = amount
    }
  }

  private fun isTimeToDump(time : Instant) : Boolean{
    // 86400 * 1000 = 86400000 ms, so a dump is due only strictly more than 24 hours after the
    // given time.
    return now().isAfter(time.plusMillis(86400 * 1000L))
  }

  private fun addBaselineMetric(group: EventLogGroup) {
    logger.logBaseline(group)
  }

  /**
   * Uses a fresh download session with a hidden progress item, and returns the result paired with
   * the response body.
   */
  private suspend fun loadFile( url: String) : Pair<DownloadResult, ByteArray> {
    val downloadSession = downloadManager.createSession()

    val downloadProgress = progressManager.createProgress(STRINGS[27],
                                                          ActionProgress.ProgressType.HIDDEN)

    val downloadResult = downloadSession.getAsync(url, 1048576L, downloadProgress)
    downloadProgress.close()

    return downloadResult

  }

  suspend fun downloadFUSAssistant() : Document? {
    val (downloadResult, content) = loadFile(STRINGS[35])

    // Both failure kinds return null; NotConnected has no error field, so a fixed message is
    // logged instead.
    if (downloadResult is DownloadResult.Failed || downloadResult is DownloadResult.NotConnected) {
      val error = if (downloadResult is DownloadResult.Failed) downloadResult.error else STRINGS[23]
      Logger.error(STRINGS[20] + error)
      return null
    } else {
      Logger.info(STRINGS[52])
    }

    val dbFactory = DocumentBuilderFactory.newInstance()
    // Turning off external entities and entity expansion stops the downloaded XML from pulling in
    // outside content while it is parsed.
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    dbFactory.isExpandEntityReferences = false
    val dBuilder = dbFactory.newDocumentBuilder()
    return try {
      ByteArrayInputStream(content).use { inputStream ->
        dBuilder.parse(inputStream)
      }
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[48] + (e.message ?: STRINGS[62]))
      null
    }
  }

  suspend fun processFUSAssistant(document: Document): Boolean {
    try {

      // Only the first Element among the matching tags is used; if none is found, false is
      // returned and the current state is kept.
      val configList = document.getElementsByTagName(STRINGS[15])
      val assistantConfig = (0 until configList.length)
        .asSequence()
        .map { configList.item(it) }
        .filterIsInstance<Element>()
        .firstOrNull()

      if (assistantConfig == null) {
        return false
      }
      else{

        url = assistantConfig.getAttribute(STRINGS[21])
        // Sending is allowed only when this device falls inside the sampled percentage from the
        // config and an upload URL is present. A non-numeric value throws and is handled by the
        // catch below.
        actualSendingPermitted = isEnabled(assistantConfig.getAttribute(STRINGS[6]).toInt()) && url.isNotEmpty()
        fetchAndProcessWhitelist(assistantConfig.getAttribute(STRINGS[36]) + STRINGS[38])

        // Set only after the whitelist step, which catches its own errors, so a failed whitelist
        // download does not block marking the config processed.
        fusAssistantProcessed = true
        return true
      }
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[45] + (e.message ?: STRINGS[3]))
      return false
    }
  }

  private suspend fun fetchAndProcessWhitelist(url: String) {
    val (downloadResult, content) = loadFile(url)


    // Only Failed is checked here; any other result goes on to hashing and parsing of the returned
    // bytes.
    if (downloadResult is DownloadResult.Failed) {
      Logger.error(STRINGS[14] + downloadResult.error)
      return
    }

    try {
      val hash = Arrays.hashCode(content)

      // Comparing the hash of the bytes skips reparsing when the download matches the last
      // whitelist processed.
      if (lastProcessedWhitelistHash != hash) {
        lastProcessedWhitelistHash = hash
        validationRuleStorage.update(parseMetadata(content.toString(Charsets.UTF_8)))
      }
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[25] + (e.message ?: STRINGS[3]))
    }
  }



  /**
   * Caller must hold eventLogFileMutex. Returns null when the file has no parsable events.
   * Otherwise the events are split into records of RECORD_SIZE and the report is passed through
   * the validator before being returned.
   */
  suspend fun readMetricsFromFileUnsafe() : ValidatedFusReport? {

    val events = getRawEventsUnsafe()

    if (events.isEmpty()) {
      return null
    }

    val report = ValidatedFusReport(STRINGS[31], com.jetbrains.toolbox.deviceId(), STRINGS[33], null, events.chunked(RECORD_SIZE).map { ValidatedFusRecord(it) })

    return validator.validateReport(report)

  }

  private suspend fun sendMetricsAndResetLogFileUnsafe(metrics: ValidatedFusReport) = withContext(Dispatchers.IO) {

    val uploadSession = downloadManager.createSession()

    val uploadProgress = progressManager.createProgress(SEND_STRINGS[4], ActionProgress.ProgressType.HIDDEN)

    val metricsJsonElement = json.encodeToJsonElement(ValidatedFusReportSerializer(),metrics)

    val metricsJson = metricsJsonElement.jsonObject

    val (uploadResult, response) = uploadSession.post(url, metricsJson)

    uploadProgress.close()

    // When not connected, the log file is kept and the period restarts, so the same events are
    // retried on a later send.
    if (uploadResult is DownloadResult.NotConnected){
      Logger.error(SEND_STRINGS[2] + uploadResult.error)
      myLastSendAt = now()
      return@withContext
    }

    // An HTTP failure is logged with the response body, but the file is still reset below, so
    // those events are dropped.
    if (uploadResult is DownloadResult.Failed) {
      val errorInformation = response.toString(Charsets.UTF_8)
      Logger.error(SEND_STRINGS[5] + uploadResult.error + " " + errorInformation)
    }


    // The local copy marks the report as sent unless the upload result is Failed.
    reportSendingEventsUnsafe(metrics, (uploadResult !is DownloadResult.Failed))
    resetLogFileUnsafe()
    myLastSendAt = now()
  }


  private fun reportSendingEventsUnsafe(metrics: ValidatedFusReport, success: Boolean) {
    // The !! operators assume a validated report always has records and events.
    val log = metrics.records!!.joinToString { it.events!!.toString() }

    val msg = (if (success) STRINGS[5] else STRINGS[63])
    Logger.info(msg + " " + log + STRINGS[42])

    // Overwrites the sent-events file with the full report as pretty-printed JSON.
    sentEvents.writeText(jsonPrettyPrinted.encodeToString(ValidatedFusReport.serializer(),metrics))
  }

  /**
   * For example, a device hash of -1234 gives 1234 % 100 = 34, which passes with a chance of 50
   * but fails with 30.
   */
  private fun isEnabled(chance: Int) =
      Math.abs(deviceId.hashCode()) % 100 < chance


  /**
   * Runs at most once a day; called when logging is enabled, it logs a baseline entry for every
   * counter and state group.
   */
  fun addBaselineMetrics() {
    if (isTimeToDump(myBaselineDumpedAt)) {
      val groups = Fus.Counters.groups + Fus.States.groups
      groups.forEach {
        addBaselineMetric(it)
      }
      myBaselineDumpedAt = now()
    }
  }

  /**
   * Does nothing when no PerformanceMetrics was supplied; otherwise CPU and memory counters are
   * filled by it.
   */
  fun addPerformance() {
    if (performanceMetrics != null) {
      logger.logVararg(Fus.Counters.Performance.cpu) { performanceMetrics.dumpCpuPerformance(it) }
      logger.logVararg(Fus.Counters.Performance.memory) { performanceMetrics.dumpMemory(it) }
    }
  }


  /**
   * Decodes the whitelist JSON into remote group descriptors and throws on malformed input.
   */
  private fun parseMetadata(metadata: String): EventGroupRemoteDescriptors {
    return json.decodeFromString<EventGroupRemoteDescriptors>(metadata)
  }
}
