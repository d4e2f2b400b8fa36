/*
 * Serializable shapes of the model shown to the user. Every field except feedItem has a default,
 * so JSON missing those keys still decodes, to empty lists, empty names or null. ToolAndItem is
 * not serializable and only pairs a tool with a chosen build.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.serialization.Serializable

/** The application manager's state as shown to the user. */
@Serializable
data class ModelJson(
    /** The tools on this machine, in the user's order. */
    val local: List<ItemJson> = emptyList(),
    /** The tools of the feed that can be installed. */
    val remote: List<ItemJson> = emptyList(),
)

/**
 * One tool in [ModelJson]: its feed item and, for a tool on this machine, its channel, the name the user gave it,
 * its settings page and the action running on it.
 */
@Serializable
data class ItemJson(
    val feedItem: RemoteFeedItem,
    val channelId: String = "",
    val customName: String = "",
    val settingsModel: ToolSettingsModel? = null,
    val pending: ProgressState? = null,
)

/** A tool and the build of it that the user asked for (to accept its licence before installing). */
data class ToolAndItem(
    val tool: ItemJson,
    val item: RemoteFeedItem,
)

/**
 * Whether a check for updates is running.
 */
enum class CheckingForUpdatesStatus { IDLE, IN_PROGRESS }
