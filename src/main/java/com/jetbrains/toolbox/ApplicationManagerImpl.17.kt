package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.AdditionalStepSettings
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val settings: ChannelSettingsManager,
  private val activationHandlers: List<ApplicationHandler>
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  private fun mapHomeAndTemp(tempPath: String): Map<String, String> {
    return mapOf(
      messages[90] to StandardPaths.home.absolutePath,
      messages[20] to tempPath
    )
  }

  private suspend fun applyAdditionalInstallSteps(stage: InstallStage,
                                          steps: List<AdditionalInstallStep>,
                                          stepsSettings: Map<String, AdditionalStepSettings?>,
                                          progress: ActionProgress,
                                          item: LocalFeedItem) {
    for (step in steps) {
      // Only ids present in stepsSettings are checked here, so a step with no stored entry runs
      // even when its own enabled flag is false.
      if (stepsSettings.contains(step.id)) {
        // a stored setting overrides the step's own default
        val newStep = stepsSettings[step.id]?.enabled ?: step.enabled
        if (!newStep) {
          Logger.info(
            "$stage${messages[224]}${step.id}${messages[111]}${if (step.enabled) messages[152] else messages[172]}")
          continue
        }
      }

      if (step.progress.visible) {
        progress.update(step.progress.message, false)
      }

      // There is a fresh temp directory per step, shared by all handlers and commands and deleted
      // after the step's cleanup.
      val tempDir = Files.createTempDirectory(messages[13]).toFile()
      // The folder name is the literal, the progress id, "-", then zero-padded yyyyMMdd-HHmmss.
      // For example, 9:05:07 becomes 090507.
      val stepLogsDir = logsDirectory / DateTimeFormatterBuilder()
        .appendLiteral(messages[41] + progress.id + "-")
        .appendValue(ChronoField.YEAR, 4).appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2)
        .appendLiteral('-')
        .appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .appendValue(ChronoField.SECOND_OF_MINUTE, 2).toFormatter().format(LocalDateTime.now())
      stepLogsDir.mkdirs()

      Logger.info("${messages[10]}$stepLogsDir${messages[48]}${step.id}")

      var enabledStep: AdditionalInstallStep = step
      var shouldProcessAndCleaup = true
      // Handlers are chained: each one receives the step returned by the previous one. A failure
      // rethrows only for a required step; an optional step keeps going with its commands skipped.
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
          var processedCommand = command
          // Each command is likewise threaded through every handler in order before it runs.
          for (handler in activationHandlers) {
            processedCommand = handler.processInstallStepCommand(stage, item, enabledStep, processedCommand, tempDir, stepLogsDir)
          }

          try {
            val arguments = processedCommand.getArguments(mapHomeAndTemp(tempDir.path))
            // An empty executable means the application itself is launched.
            if (processedCommand.executable.isEmpty()) {
              locals.run(item).start(arguments, true, true, processedCommand.additionalEnvironmentVariables.toMutableMap())
            }
            else {
              val exec = File(processedCommand.executable).let {
                // Relative executables resolve against the application directory, which is also
                // the working directory.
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
            // This runs after every command, whether it succeeded or threw.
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
        // Handlers see the final, handler-processed step, including when a required command's
        // failure propagates.
        for (handler in activationHandlers) {
          handler.cleanupInstallStep(stage, item, enabledStep, tempDir, stepLogsDir)
        }
        tempDir.deleteRecursively()
      }
    }
  }

  private suspend fun applyBeforeUninstallStep(item: LocalFeedItem,
                                               progress: ActionProgress) {
    val channel = item.channel
    val settings = settings.loadChannelSettings(channel)
    // Without stored channel settings no step is overridden.
    val stepsSettings = settings?.beforeUninstallStepSettings ?: emptyMap()
    applyAdditionalInstallSteps(InstallStage.Uninstall, item.feedItem.beforeUninstallSteps, stepsSettings, progress, item)
  }

  companion object {
    // assigned during class initialization
    private lateinit var messages: Array<String>
  }
}
