/*
 * Immutable value holder that pairs a tool's install path with its major and minor version
 * numbers, short name, hive and wave.
 */
package com.jetbrains.toolbox

import java.io.File

internal data class InstalledDotNetTool(
  val path: File,
  val vsVersion: Int,
  val vsVersionMinor: Int,
  val shortName: String,
  val hive: String,
  val wave: Int
)
