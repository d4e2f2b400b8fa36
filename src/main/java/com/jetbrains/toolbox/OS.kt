/*
 * Reads the OS name, architecture and related facts from JVM properties, the environment and,
 * where needed, native calls. Plain facts are computed when the object loads; the kernel version,
 * glibc version and system charset are computed on first use. Answers for Windows, macOS and Linux
 * come from os.name prefixes, and any other system falls through to its raw name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.sun.jna.Function
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import org.tinylog.kotlin.Logger

/**
 * The operating system this process runs on, read once from the JVM and the system.
 * The callers read most answers both as properties and as calls, so both forms are offered.
 */
object OS {
  private val osName: String = System.getProperty("os.name").orEmpty()

  /**
   * Without the new JVM name, this getter and the isWindows() function below would both compile to
   * isWindows() and clash; the same holds for the other renamed getters.
   */
  @get:JvmName("isWindowsValue")
  val isWindows: Boolean = osName.startsWith("Windows", ignoreCase = true)

  @get:JvmName("isMacValue")
  val isMac: Boolean = osName.startsWith("Mac", ignoreCase = true) || osName.startsWith("Darwin", ignoreCase = true)

  @get:JvmName("isLinuxValue")
  val isLinux: Boolean = osName.startsWith("Linux", ignoreCase = true)

  fun isWindows(): Boolean = isWindows
  fun isMac(): Boolean = isMac
  fun isLinux(): Boolean = isLinux

  /** The processor architecture, with the JVM's aliases folded together. */
  val cpuArch: String = when (val arch = System.getProperty("os.arch").orEmpty().lowercase()) {
    "amd64", "x86_64", "x64" -> "x86_64"
    "arm64", "aarch64" -> "aarch64"
    else -> arch
  }

  fun isMacArm(): Boolean = isMac && cpuArch == "aarch64"

  /** The family of the system as the feed's requirements name it. */
  val type: String = when {
    // Systems other than these three fall back to their lowercased os.name, so "SunOS" gives
    // "sunos".
    isWindows -> "windows"
    isMac -> "macos"
    isLinux -> "linux"
    else -> osName.lowercase()
  }

  /** What `uname -s` tells (the kernel's own name). */
  val kernelName: String = when {
    isWindows -> "Windows_NT"
    isMac -> "Darwin"
    else -> osName
  }

  /** The kernel's release: on macOS the Darwin version (`uname -r`), elsewhere the JVM's os.version. */
  @get:JvmName("kernelVersionValue")
  val kernelVersion: Version by lazy {
    // On macOS a failed uname gives an empty string, and the version is built from that.
    val release = if (isMac) runCommand("uname", "-r") ?: "" else System.getProperty("os.version").orEmpty()
    Version(release.trim())
  }

  fun getKernelVersion(): Version = kernelVersion

  /** The GNU C library's version on Linux; zero where there is none. */
  val glibcVersion: Version by lazy {
    if (!isLinux) return@lazy Version.ZERO
    // Calls gnu_get_libc_version from the C library through JNA; where that function is missing,
    // the failure is logged and the version is ZERO.
    runCatching { Function.getFunction("c", "gnu_get_libc_version").invokeString(emptyArray(), false) }
      .onFailure { Logger.info("No GNU C library version: ${it.message}") }
      .getOrNull()?.let { Version(it.trim()) } ?: Version.ZERO
  }

  /** The charset that the system's own programs and files use. */
  @get:JvmName("systemCharsetValue")
  val systemCharset: Charset by lazy {
    // native.encoding is tried first, then sun.jnu.encoding; an unknown or unsupported name falls
    // back to the JVM's default charset.
    val name = System.getProperty("native.encoding") ?: System.getProperty("sun.jnu.encoding")
    name?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charset.defaultCharset()
  }

  fun getSystemCharset(): Charset = systemCharset

  /** The id of this process. */
  val PID: Long = ProcessHandle.current().pid()

  /** The desktop environments named by XDG_CURRENT_DESKTOP (Linux), empty elsewhere. */
  val xdgCurrentDesktop: String = System.getenv("XDG_CURRENT_DESKTOP").orEmpty()

  /** The program file that runs this process. */
  val applicationExecutable: File get() = StandardPaths.applicationFile

  /**
   * Output and errors are merged. readText blocks until the stream closes, and only then does the
   * process get 10 seconds to exit. A nonzero exit, or any exception such as asking a
   * still-running process for its exit value, gives null.
   */
  private fun runCommand(vararg command: String): String? = runCatching {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
    output.takeIf { process.exitValue() == 0 }
  }.getOrNull()
}
