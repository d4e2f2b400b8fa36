/*
 * Identifies one install directory of one application and channel. Data-class equality compares
 * all five fields, which matters wherever channels serve as map keys or are used for grouping.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import java.io.File

/**
 * One channel of an application on this machine: a directory holding the builds of one install.
 *
 * @property isDetected the application was found on disk rather than installed by this program
 * @property isPrivate the channel was made for an install in progress or for this program itself
 */
data class LocalChannel(
  val isDetected: Boolean,
  val channelDirectory: File,
  val applicationType: String,
  val channelId: String,
  val isPrivate: Boolean,
) {
  /**
   * Keeps only the application type and channel id, dropping the directory and the flags.
   */
  fun toApplicationIdAndChannel(): ApplicationIdAndChannel = ApplicationIdAndChannel(applicationType, channelId)
}
