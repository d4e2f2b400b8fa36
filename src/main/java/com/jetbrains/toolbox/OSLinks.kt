/*
 * Base for the per-platform link handlers. A subclass says where a link goes for a given name;
 * this class supplies the name and remembers the chosen path. storeItemHelperPath writes the path
 * when a link is made, and retrieveItemHelperPath reads it back later, or recomputes it when
 * nothing was stored.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Keeps an OS link (desktop entry, shortcut, link app) for every installed application. The path of the
 * link made for a channel is kept in a small file in the channel directory, so that a rename
 * (custom name, quality) can find and replace the old link.
 */
abstract class OSLinks(
    protected val channelSettings: ChannelSettingsManagerBase,
) : ApplicationHandler() {

    /** Where the link of [item] goes when its name is [baseName]. */
    protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String

    /**
     * Subclasses may override this to pick another base name.
     */
    protected open fun getItemLinkName(item: LocalFeedItem): String = item.itemLinkName

    /** The name the user gave the tool (channel settings), else the one the build came with. */
    protected fun getCustomName(item: LocalFeedItem): String =
        runBlocking { channelSettings.loadChannelSettings(item) }?.customName?.takeIf { it.isNotEmpty() } ?: item.customName

    /** Removes links whose application is gone. */
    open fun cleanupOsLinks() {}

    /** The path of the link last made for [item], or where it would go now if none was made. */
    protected fun retrieveItemHelperPath(item: LocalFeedItem): String =
        helperPathFile(item).takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: getItemHelperPathImpl(item, getItemLinkName(item))

    /** Works out where the link of [item] goes now, and remembers it. */
    protected fun storeItemHelperPath(item: LocalFeedItem): String {
        val path = getItemHelperPathImpl(item, getItemLinkName(item))
        try {
            // A failed write is only logged and the path is still returned; a later retrieve then
            // computes the path from the current name.
            helperPathFile(item).writeText(path)
        } catch (e: Throwable) {
            Logger.warn(e, "Could not remember the link path of $item")
        }
        return path
    }

    /**
     * One file per handler name in the channel folder, ".link-" followed by name, so each handler
     * of a channel keeps its own path.
     */
    private fun helperPathFile(item: LocalFeedItem) = File(item.channel.channelDirectory, ".link-" + name)
}

/**
 * Calls the one-argument function of the same name, passing the receiver.
 */
fun String.replaceRestrictedCharsAndTruncate(): String = replaceRestrictedCharsAndTruncate(this)
