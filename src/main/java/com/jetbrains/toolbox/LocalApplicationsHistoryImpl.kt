/*
 * Keeps one channel's history in memory, loaded from the JSON file when the object is made and
 * written back in full after every added entry. Lookups match entries to the builds now on disk by
 * absolute install folder, so entries of deleted builds stay in the file but are skipped. All
 * public methods are synchronized on the instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * History of one installed channel, kept as JSON in [historyFile]: every install, update, rollback and
 * downgrade, the latest last. The build of the latest entry that is still on disk is the active one.
 */
class LocalApplicationsHistoryImpl(private val historyFile: File) : ApplicationHistory {

    @Serializable
    private data class Entry(
        val installDir: String,
        val item: RemoteFeedItem,
        val action: HistoryAction,
        val timestampMillis: Long,
    )

    /**
     * The file is read only here; changes made to it after construction are not seen.
     */
    private val entries: MutableList<Entry> = load()

    /**
     * The list must not be empty: when no entry matches a build on disk, the first given item is
     * returned.
     */
    @Synchronized
    override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem =
        activeEntryIndex(feedItemsFromDisk)?.let { findOnDisk(entries[it], feedItemsFromDisk) } ?: feedItemsFromDisk.first()

    @Synchronized
    override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        // Walks from newest to oldest and takes the first on-disk build in a different folder from
        // the active one. With entries A, B, C and only A and C on disk, C is active and A is
        // returned.
        val active = getActiveItem(feedItemsFromDisk)
        return entries.asReversed().asSequence()
            .mapNotNull { findOnDisk(it, feedItemsFromDisk) }
            .firstOrNull { !it.isEqualByInstallDir(active) }
    }

    @Synchronized
    override fun getRollbackItem(): RemoteFeedItem? {
        // Works on builds, not folders: with builds 1, 2, 2 (newest last) it returns the item of
        // build 1. It returns null when the history is empty or every entry has the latest build.
        val latest = entries.lastOrNull() ?: return null
        return entries.asReversed().firstOrNull { it.item.build != latest.item.build }?.item
    }

    @Synchronized
    override fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant) {
        entries += Entry(File(item.installDir).absolutePath, item.feedItem, action, timestamp.toEpochMilli())
        save()
    }

    private fun activeEntryIndex(feedItemsFromDisk: List<LocalFeedItem>): Int? =
        entries.indices.reversed().firstOrNull { findOnDisk(entries[it], feedItemsFromDisk) != null }

    private fun findOnDisk(entry: Entry, feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? =
        feedItemsFromDisk.firstOrNull { File(it.installDir).absolutePath == entry.installDir }

    private fun load(): MutableList<Entry> {
        // A missing file means an empty history; an undecodable file is logged, and the next save
        // replaces it.
        if (!historyFile.isFile) return mutableListOf()
        return try {
            format.decodeFromString(serializer, historyFile.readText()).toMutableList()
        } catch (e: Throwable) {
            Logger.warn(e, "Could not read the history $historyFile, starting a new one")
            mutableListOf()
        }
    }

    private fun save() {
        try {
            // Failures are only logged; the entries stay in memory and are written again with the
            // next entry.
            historyFile.parentFile?.mkdirs()
            historyFile.writeText(format.encodeToString(serializer, entries))
        } catch (e: Throwable) {
            Logger.error(e, "Could not write the history $historyFile")
        }
    }

    private companion object {
        /**
         * Keys that Entry does not declare are skipped rather than failing the read.
         */
        val format = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(Entry.serializer())
    }
}
