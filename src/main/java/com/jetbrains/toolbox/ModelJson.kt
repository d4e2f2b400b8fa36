package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.serialization.Serializable

/** The application manager's state as shown to the user. */
@Serializable
data class ModelJson(
    /** The tools on this machine, in the user's order. */
    val local: List<ItemJson> = emptyList(),
)

/** One tool in [ModelJson]: its feed item and, for a tool on this machine, its channel. */
@Serializable
data class ItemJson(
    val feedItem: RemoteFeedItem,
    val channelId: String = "",
)

/** A tool and the build of it that the user asked for (to accept its licence before installing). */
data class ToolAndItem(
    val tool: ItemJson,
    val item: RemoteFeedItem,
)

enum class CheckingForUpdatesStatus { IDLE, IN_PROGRESS }
