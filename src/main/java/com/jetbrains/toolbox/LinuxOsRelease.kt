/*
 * Reads the distribution's name and version from the os-release file once, on first use.
 */
package com.jetbrains.toolbox

import java.io.File

/** The Linux distribution: NAME and VERSION_ID of os-release(5); empty where there is no such file. */
data class LinuxOsReleaseInfo(val name: String, val version: String)

val linuxOsReleaseInfo: LinuxOsReleaseInfo by lazy {
  /**
   * /etc/os-release wins over /usr/lib/os-release when both exist.
   */
  val file = listOf(File("/etc/os-release"), File("/usr/lib/os-release")).firstOrNull { it.isFile }
  /**
   * Each line is split at its first '=', comment lines are skipped and values are unquoted, so
   * VERSION_ID="9.1" gives "9.1". An unreadable file gives no fields.
   */
  val fields = file?.let { runCatching { it.readLines() }.getOrNull() }.orEmpty()
    .mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 && !line.startsWith("#") } }
    .associate { (key, value) -> key.trim() to value.trim().removeSurrounding("\"").removeSurrounding("'") }
  LinuxOsReleaseInfo(fields["NAME"].orEmpty(), fields["VERSION_ID"].orEmpty())
}
