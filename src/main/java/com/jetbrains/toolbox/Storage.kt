package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * The program's own state between runs (not the user's settings), kept by the storage manager.
 *
 * @property firstRunDate when the program first ran (epoch milliseconds), null before
 * @property acceptedLicenseAgreements hashes of the licence agreements the user accepted
 * @property addedServiceNameToAccountTokens the stored account tokens carry their service name (done once on Windows)
 * @property dataloreConnected the user connected the Datalore service
 * @property skipUpdatePreviewFeedUntil the preview update feed is left out until then (epoch milliseconds)
 * @property selectedMainPageTab the tab of the main page that was open last
 */
@Serializable
data class Storage(
  val firstRunDate: Long? = null,
  val acceptedLicenseAgreements: Set<String> = emptySet(),
  val addedServiceNameToAccountTokens: Boolean = false,
  val dataloreConnected: Boolean = false,
  val skipUpdatePreviewFeedUntil: Long = 0,
  val selectedMainPageTab: String = "",
  /** The update version whose compatibility issues the user was last told about. */
  val compatibilityIssuesVersion: String? = null,
)
