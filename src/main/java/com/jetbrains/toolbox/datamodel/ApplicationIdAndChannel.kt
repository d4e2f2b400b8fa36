package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Names one channel (one install) of an application. */
@Serializable
data class ApplicationIdAndChannel(val applicationId: String, val channelId: String) {
  /** True for the empty value that stands for "none". */
  fun isEmpty(): Boolean = applicationId.isEmpty() && channelId.isEmpty()
}
