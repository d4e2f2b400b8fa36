package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * State of the updates of this program itself, as the UI shows it.
 *
 * @property latestVersion build of the update picked from the feed
 * @property compatibilityIssues why the picked update can't run on this machine; empty when it can
 * @property filter the qualities the user can pick updates from
 * @property current feed entry of the running build, when the feed has it
 * @property isLocked an update is being installed
 */
data class UpdateInfo(
  val hasUpdate: Boolean = false,
  val latestVersion: String? = null,
  val pickedVersionWhatsNew: String? = null,
  val alreadyInstalling: Boolean = false,
  val compatibilityIssues: List<String> = emptyList(),
  val filter: SelfUpdateFilter? = null,
  val current: RemoteFeedItem? = null,
  val isLocked: Boolean = false,
)
