package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Settings of one installed channel of an application, kept as JSON in the channel directory.
 */
@Serializable
data class ChannelSettings(
  var filter: UpdateFilter = UpdateFilter(),
  var installAutomatically: Boolean = false,
  var customName: String? = null,
  var shellScript: String? = null,
  var runAsAdmin: Boolean = false,
  var channel: String? = null,
  var resharper: ReSharperChannelSettings? = null,
  var afterInstallStepSettings: Map<String, AdditionalStepSettings?> = emptyMap(),
  var beforeUninstallStepSettings: Map<String, AdditionalStepSettings?> = emptyMap(),
  var enterpriseDisabledPluginIds: List<String> = emptyList(),
  var enterpriseNotDisabledPluginIds: List<String> = emptyList(),
)

/** Which builds a channel updates to: the application, the lowest quality, a pinned major version and skipped builds. */
@Serializable
data class UpdateFilter(
  val applicationId: String? = null,
  val quality: ApplicationQuality = ApplicationQuality.default,
  val version: ApplicationMajorVersion? = null,
  val skipped: MutableList<String> = mutableListOf(),
)

/** The Visual Studio hive that a ReSharper channel installs into and its active build. */
@Serializable
data class ReSharperChannelSettings(val hive: String? = null, val activeBuild: String? = null)

/** A user's choice for one additional install step. */
@Serializable
data class AdditionalStepSettings(val enabled: Boolean)
