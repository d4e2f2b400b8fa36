/*
 * Starts external programs through the blocking and forking runners, waits on processes by PID and
 * kills them if asked, and scans running processes for ones started from, or working in, given
 * folders. The two start methods only pass their arguments on. Both scans compare normalized
 * absolute paths element by element, so /opt/tool matches /opt/tool/bin/x but not /opt/toolbox.
 * Both scans skip this process itself and stop at the first match, which is the only one they log.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.processes.ProcessesRunnerFork
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.tinylog.kotlin.Logger

/** Starting other programs and looking at the ones that run. */
object Processes {
  /** Whose rights a started program gets. */
  enum class RunAsMode { RunAsUser, RunAsAdministrator }

  /** Runs [path] with no input and waits for it to end; fails when it can't start or ends with another code than 0. */
  fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = emptyMap(),
  ) {
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(path, arguments, workingDir, ByteArray(0), additionalEnvironment, 0)
  }

  /** Starts [path] and returns without waiting for it to end. */
  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = emptyMap(),
    runAsMode: RunAsMode = RunAsMode.RunAsUser,
  ) {
    ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAsMode)
  }

  /**
   * Waits up to [timeoutMs] milliseconds for the process [pid] to end (at once if there is none).
   * If it still runs then, it is killed when [killOnTimeout], else the wait fails.
   */
  fun waitForPid(pid: Pid, timeoutMs: Long, killOnTimeout: Boolean) {
    // ProcessHandle.of gives an empty Optional when no process has that PID, so the method returns
    // at once without waiting or failing.
    val handle = ProcessHandle.of(pid.pid).orElse(null) ?: return
    try {
      // onExit completes when the process ends, and get throws TimeoutException if that has not
      // happened in time; for example, timeoutMs 5000 waits at most five seconds.
      handle.onExit().get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      if (!killOnTimeout) throw IllegalStateException("$pid still runs after $timeoutMs ms", e)
      Logger.info("$pid still runs after $timeoutMs ms, killing it")
      // destroyForcibly only requests the kill and does not wait for it, so the process may still
      // be seen for a short while after this returns.
      handle.destroyForcibly()
    }
  }

  /** Whether a running process (other than this one) was started from a program under one of [paths]. */
  fun scanForProcessesFromPath(paths: List<String>): Boolean {
    // Empty entries are dropped before the others are made absolute and normalized, so that "."
    // and ".." segments cannot defeat the prefix test.
    val roots = paths.filter { it.isNotEmpty() }.map { File(it).absoluteFile.toPath().normalize() }
    val self = ProcessHandle.current().pid()
    // anyMatch stops at the first matching process, so later matches are neither examined nor
    // logged.
    return ProcessHandle.allProcesses().filter { it.pid() != self }.anyMatch { process ->
      val command = process.info().command().orElse(null) ?: return@anyMatch false
      val program = File(command).absoluteFile.toPath().normalize()
      roots.any { program.startsWith(it) }.also { found ->
        if (found) Logger.info("Process ${process.pid()} runs $command")
      }
    }
  }

  /** Linux: whether a running process (other than this one) works in a folder under one of [paths] (/proc/PID/cwd). */
  fun scanProcPidCwd(paths: List<String>): Boolean {
    val roots = paths.filter { it.isNotEmpty() }.map { File(it).absoluteFile.toPath().normalize() }
    val self = ProcessHandle.current().pid().toString()
    // Only the all-digit entries of /proc are processes. listFiles gives null when /proc cannot be
    // listed, and the method then answers false.
    val entries = File("/proc").listFiles { file -> file.name.all(Char::isDigit) && file.name != self } ?: return false
    return entries.any { entry ->
      val cwd: Path = runCatching { Files.readSymbolicLink(entry.toPath().resolve("cwd")) }.getOrNull() ?: return@any false
      // The link target is normalized before the element-wise prefix test against the normalized
      // roots.
      roots.any { cwd.normalize().startsWith(it) }.also { found ->
        if (found) Logger.info("Process ${entry.name} works in $cwd")
      }
    }
  }
}
