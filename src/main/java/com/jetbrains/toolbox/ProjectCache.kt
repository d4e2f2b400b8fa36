/*
 * Caches what a load function returns for each absolute file path and reuses it while the file's
 * modification time and length stay the same. Callers that miss at the same moment each call load,
 * and the later store is the one kept.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * What was read from the IDEs' recent-projects files, kept until the file changes on disk, so that
 * scanning projects again reads only the files that changed.
 */
class ProjectCache {
    private class Entry(val lastModified: Long, val length: Long, val value: Any?)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** The value read from [file] the last time, or what [load] reads now when the file changed since. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getOrLoad(file: File, load: (File) -> T): T {
        val key = file.absolutePath
        val lastModified = file.lastModified()
        val length = file.length()
        /**
         * The stored value is cast unchecked to T, so every caller must use the same T for the
         * same file. A change that keeps both the time and the length is not noticed.
         */
        entries[key]?.let { if (it.lastModified == lastModified && it.length == length) return it.value as T }
        return load(file).also { entries[key] = Entry(lastModified, length, it) }
    }
}
