/*
 * Gives the program's Windows-facing calls fixed answers for a machine without Windows. Queries
 * return empty lists, empty strings, null or false, and isUnrestrictedConnection returns true.
 * Every call that would change the system or read Windows-only data throws
 * UnsupportedOperationException, naming the action and the running OS. Only argument quoting and
 * PNG detection compute real results, and convertArgListToString builds on quoteArgument.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * STAND-IN for the program's Windows layer (registry, shell links, Start menu, autorun, protocol
 * handlers, elevation, icons, windows of other processes). None of that exists on the machines this
 * build runs on: what only reads answers as a machine without those Windows facilities would (no
 * registry keys or values, no shortcuts, no Windows processes, an unrestricted connection), and what
 * would change the system fails with [UnsupportedOperationException]. The callers reach the latter
 * only when [OS.isWindows]. The pure text helpers (argument quoting, PNG detection) are real.
 */
object Win32Integration {
  enum class RegistryHive { RegistryHive_HKCU, RegistryHive_HKLM }

  /** The file that a shell link points at. */
  data class ShortcutTarget(val target: String)

  /**
   * Return type Nothing lets each mutating member be a single expression of any declared type; the
   * message adds the os.name system property.
   */
  private fun windowsOnly(what: String): Nothing =
    throw UnsupportedOperationException("$what needs Windows; this is ${System.getProperty("os.name")}")

  /** Whether the network connection is not metered: without the Windows connection cost API, nothing restricts it. */
  fun isUnrestrictedConnection(): Boolean = true

  /**
   * w6432Node is ignored and the list is always empty, so callers iterate nothing.
   */
  fun listRegKeys(hive: RegistryHive, path: String, w6432Node: Boolean = false): List<String> = emptyList()

  fun listRegValues(hive: RegistryHive, path: String): List<String> = emptyList()

  /** The value, or "" when there is none. */
  fun readRegValue(hive: RegistryHive, path: String, name: String, w6432Node: Boolean = false): String = ""

  fun writeRegValue(hive: RegistryHive, path: String, name: String, value: String): Unit = windowsOnly("Writing the registry")

  fun deleteRegValue(hive: RegistryHive, path: String, name: String): Unit = windowsOnly("Writing the registry")

  fun deleteRegKey(hive: RegistryHive, path: String): Unit = windowsOnly("Writing the registry")

  fun readShortcutTarget(link: File): ShortcutTarget? = null

  fun ensureShortcut(linkPath: String, description: String, target: String): Unit = windowsOnly("A shell link")

  fun removeShortcut(linkPath: String): Unit = windowsOnly("A shell link")

  fun ensureStartMenuShortcut(): Unit = windowsOnly("The Start menu")

  fun removeStartMenuShortcut(): Unit = windowsOnly("The Start menu")

  fun ensureAutoRunEntry(): Unit = windowsOnly("Autorun")

  fun removeAutoRunEntry(): Unit = windowsOnly("Autorun")

  fun registerProtocolHandler(scheme: String, executable: File): Unit = windowsOnly("A protocol handler")

  fun unregisterProtocolHandler(scheme: String): Unit = windowsOnly("A protocol handler")

  fun openExplorerAndSelect(path: String): Unit = windowsOnly("Explorer")

  fun setFileAttributesNormal(file: File): Unit = windowsOnly("File attributes")

  fun getCurrentUserEnvironment(): Map<String, String> = windowsOnly("The user's registry environment")

  fun runProcessElevated(path: File, arguments: List<String>, workingDir: File?): Unit = windowsOnly("Elevation")

  /**
   * False for any pid, so no process ever counts as having a visible window.
   */
  fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean = false

  fun listPathsOfWindowsRunningProcesses(): List<String> = emptyList()

  /** The icon of a Windows program (PNG or ICO bytes). */
  fun extractIcon(exePath: File): ByteArray? = windowsOnly("Reading a program's icon")

  /**
   * True only when the array is at least as long as PNG_SIGNATURE and starts with exactly those
   * bytes; shorter arrays, including empty ones, are false without indexing past their end.
   */
  fun isPNG(bytes: ByteArray): Boolean =
    bytes.size >= PNG_SIGNATURE.size && PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }

  private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

  /**
   * One argument as a Windows command line must hold it so that the program gets it back unchanged
   * (the quoting that CommandLineToArgvW undoes).
   */
  fun quoteArgument(argument: String): String {
    // Non-empty arguments with no whitespace or quote pass through unchanged. An empty one must be
    // quoted, or it would vanish from the command line.
    if (argument.isNotEmpty() && argument.none { it == ' ' || it == '\t' || it == '\n' || it == '\u000B' || it == '"' }) return argument
    val quoted = StringBuilder("\"")
    // Backslashes are held back until the next character shows whether they precede a quote, where
    // they must be doubled.
    var backslashes = 0
    for (c in argument) {
      // Before a quote, n pending backslashes become 2n+1 so the quote stays literal; elsewhere
      // they are copied as they are. Example: a\"b comes out as "a\\\"b".
      when (c) {
        '\\' -> backslashes++
        '"' -> { quoted.append("\\".repeat(backslashes * 2 + 1)).append('"'); backslashes = 0 }
        else -> { quoted.append("\\".repeat(backslashes)).append(c); backslashes = 0 }
      }
    }
    // Trailing backslashes are doubled because the closing quote follows them, e.g. C:\my dir\
    // becomes "C:\my dir\\"; an empty argument becomes "".
    return quoted.append("\\".repeat(backslashes * 2)).append('"').toString()
  }

  /** The Windows command line for these arguments. */
  fun convertArgListToString(arguments: List<String>): String = arguments.joinToString(" ") { quoteArgument(it) }
}
