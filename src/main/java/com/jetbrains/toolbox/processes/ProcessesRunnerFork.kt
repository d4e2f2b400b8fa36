/*
 * Launches an executable without waiting for it to finish. A run-as-administrator request goes to
 * Win32Integration and returns at once. Any other request builds a ProcessBuilder with the user
 * environment, discarded output and closed stdin, then starts it. The call then polls until the
 * child shows a visible window on Windows, exits, or the timeout runs out, so the caller is held
 * for only a few seconds.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.Processes.RunAsMode
import com.jetbrains.toolbox.Win32Integration
import com.jetbrains.toolbox.errorResult
import java.io.File
import org.tinylog.kotlin.Logger

internal object ProcessesRunnerFork {
    private const val CHECK_OPEN_MAIN_WINDOW_TIMEOUT = 5000L
    private const val CHECK_OPEN_MAIN_WINDOW_PERIOD = 100L

    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: RunAsMode
    ) {
        val argument: String = arguments.joinToString(separator = "")
        Logger.info("fork process ${path} with arguments ${argument}")
        if (runAs == RunAsMode.RunAsAdministrator) {
            if (!OS.isWindows()) {
                errorResult("this should be unreachable code for non-Windows system")
            }
            Logger.debug("Run elevated process ${path} ${arguments} with working dir ${workingDir}")
            // Only elevated runs fall back to the executable's folder; the normal path passes
            // workingDir as is, and ProcessBuilder treats null as the current process's directory.
            val effectiveWorkingDir = workingDir ?: path.parentFile
            Win32Integration.runProcessElevated(path, arguments, effectiveWorkingDir)
            return
        }

        val processBuilder = ProcessBuilder()
        ProcessRunnerEnvironment.prepareUserEnvironment(processBuilder, additionalEnvironment)
        processBuilder.command(path.path, *arguments.toTypedArray())
        processBuilder.directory(workingDir)
        processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)
        val process: Process = try {
            processBuilder.start()
        } catch (e: Throwable) {
            Logger.error(e, "Error starting process ${path} with arguments ${arguments}: ${e.message}")
            errorResult("Failed to start process")
        }
        // Stdin is piped and closed at once, so a child that reads input sees end-of-stream
        // instead of blocking.
        process.outputStream.close()
        val pid = process.pid()
        Logger.info("fork process ${path} with arguments ${arguments} finished with pid ${pid}")
        // Wait until the process shows a visible window (Windows only) or exits, up to the timeout
        var remainingTime = CHECK_OPEN_MAIN_WINDOW_TIMEOUT
        // The time starts at 5000 and drops by 100 per pass, and the pass at 0 still runs, so
        // there are 51 checks and about 5.1 s of sleep before giving up.
        while (remainingTime >= 0) {
            // On other systems this check is skipped, so the loop ends early only when the process
            // exits.
            if (OS.isWindows() && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
                Logger.debug("Process ${pid} has at least one visible window")
                return
            }
            if (!pidExists(pid)) {
                Logger.warn("Process exited with $remainingTime ms left and without visible windows, skipping wait for windows of $pid")
                return
            }
            Thread.sleep(CHECK_OPEN_MAIN_WINDOW_PERIOD)
            remainingTime -= CHECK_OPEN_MAIN_WINDOW_PERIOD
        }
        // Elsewhere, reaching this point only means the process is still running, so nothing is
        // logged.
        if (OS.isWindows()) {
            Logger.warn("Failed to detect visible window in $CHECK_OPEN_MAIN_WINDOW_TIMEOUT for $pid")
        }
    }

    // Waiting on a still running process fails, so a failure means the pid still exists
    private fun pidExists(pid: Long): Boolean = runCatching { Processes.waitForPid(Pid(pid), 1, false) }.isFailure
}
