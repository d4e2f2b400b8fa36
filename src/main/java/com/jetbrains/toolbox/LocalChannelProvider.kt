/*
 * Maps a directory, application id and channel id to the shared LocalChannel, and reports installs
 * in progress.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Hands out one [LocalChannel] per channel directory, so that every item of a channel shares it.
 */
interface LocalChannelProvider {
    fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel

    /** Whether an install into [channel] is running. */
    fun isInstalling(channel: LocalChannel): Boolean
}
