package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * What this build of the program is: its version comes from the jar's manifest (Implementation-Version);
 * a build run from the sources has none and counts as a snapshot of the project's version.
 */
object Build {
  private const val APPLICATION_NAME = "Toolbox"
  private const val SOURCE_BUILD_VERSION = "1.0-SNAPSHOT"

  val version: String = Build::class.java.`package`?.implementationVersion ?: SOURCE_BUILD_VERSION

  /** Development builds are snapshots: they skip the system integration that an installed build does. */
  val isSNAPSHOT: Boolean = version.endsWith("SNAPSHOT")

  /** When the program's classes were built (the date of the jar or of the class folder). */
  private val buildDate: String by lazy {
    val location = runCatching { File(Build::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
    val modified = location?.lastModified()?.takeIf { it > 0 } ?: System.currentTimeMillis()
    DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(modified))
  }

  val applicationFullNameVersion: String = "$APPLICATION_NAME $version"

  val applicationFullNameVersionBuildDate: String
    get() = "$applicationFullNameVersion, built on $buildDate"

  /** The User-Agent header of the program's own HTTP requests. */
  val userAgent: String =
    "$APPLICATION_NAME/$version (${System.getProperty("os.name")} ${System.getProperty("os.version")}; ${OS.cpuArch})"
}
