/*
 * Declares loading and saving of per-channel settings as suspending calls. The feed-item overloads
 * pass the item's channel on to the channel versions, and updateSettings chains a load, an
 * in-place change and a save.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

interface ChannelSettingsManagerBase {

    suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings?

    suspend fun loadChannelSettings(item: LocalFeedItem) = loadChannelSettings(item.channel)

    suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?)

    suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) = saveChannelSettings(item.channel, settings)

    /**
     * The lambda returns Unit, so it must change the object it is given. That same object is then
     * saved.
     */
    suspend fun updateSettings(channel: LocalChannel, update: (settings: ChannelSettings) -> Unit) {
        // With nothing stored, the update starts from a fresh ChannelSettings(). Since the save
        // always follows, the first update creates a stored entry.
        val settings = loadChannelSettings(channel) ?: ChannelSettings()
        update(settings)
        saveChannelSettings(channel, settings)
    }
}
