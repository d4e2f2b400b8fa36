package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Finds applications on Linux through the desktop entries (freedesktop.org) that point into their
 * install directories, and in the usual install roots.
 */
class DetectedApplicationsScannerLinux(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

    override fun scan() {
        val candidates = linkedSetOf<String>()
        walkDesktopEntriesLocations(allDesktopEntriesLocations) { _, entry ->
            val name = entry["Name"] ?: return@walkDesktopEntriesLocations
            if (!canBeIntelliJApplicationName(name)) return@walkDesktopEntriesLocations
            val executable = entry["Exec"]?.let { executablePath(it) } ?: return@walkDesktopEntriesLocations
            // <install dir>/bin/<launcher>
            val binDir = File(executable).parentFile ?: return@walkDesktopEntriesLocations
            if (binDir.name == "bin") binDir.parentFile?.let { candidates += it.absolutePath }
        }
        for (root in listOf(File("/opt"), StandardPaths.home)) {
            root.listFiles { file -> file.isDirectory && canBeIntelliJApplicationName(file.name) }.orEmpty()
                .forEach { candidates += it.absolutePath }
        }
        for (dir in candidates) {
            try {
                scanApplicationByInstallDir(dir)
            } catch (e: Throwable) {
                Logger.warn(e, "Could not scan $dir")
            }
        }
    }

    companion object {
        private const val DESKTOP_ENTRY_GROUP = "[Desktop Entry]"

        /** Where desktop entries live: the user's data dir first, then the system data dirs. */
        val allDesktopEntriesLocations: List<File>
            get() {
                val home = System.getProperty("user.home")
                val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotEmpty() } ?: "$home/.local/share"
                val dataDirs = (System.getenv("XDG_DATA_DIRS")?.takeIf { it.isNotEmpty() } ?: "/usr/local/share:/usr/share")
                    .split(':').filter { it.isNotEmpty() }
                return (listOf(dataHome) + dataDirs + listOf("/var/lib/snapd/desktop", "/var/lib/flatpak/exports/share"))
                    .map { File(it, "applications") }
                    .distinct()
            }

        /** Calls [action] with the path and the keys of the main group of every desktop entry in [locations]. */
        fun walkDesktopEntriesLocations(locations: List<File>, action: (path: String, entry: Map<String, String>) -> Unit) {
            for (location in locations) {
                location.listFiles { file -> file.isFile && file.name.endsWith(".desktop") }.orEmpty().forEach { file ->
                    val entry = try {
                        readDesktopEntry(file)
                    } catch (e: Throwable) {
                        Logger.debug(e, "Could not read $file")
                        return@forEach
                    }
                    action(file.absolutePath, entry)
                }
            }
        }

        private fun readDesktopEntry(file: File): Map<String, String> {
            val entry = mutableMapOf<String, String>()
            var inMainGroup = false
            file.forEachLine { raw ->
                val line = raw.trim()
                when {
                    line.isEmpty() || line.startsWith("#") -> {}
                    line.startsWith("[") -> inMainGroup = line == DESKTOP_ENTRY_GROUP
                    inMainGroup -> {
                        val eq = line.indexOf('=')
                        if (eq > 0) entry.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim())
                    }
                }
            }
            return entry
        }

        /** The program of an Exec line: its first word, unquoted. */
        private fun executablePath(exec: String): String? {
            val trimmed = exec.trim()
            if (trimmed.isEmpty()) return null
            return if (trimmed.startsWith("\"")) {
                trimmed.drop(1).substringBefore('"')
            } else {
                trimmed.substringBefore(' ')
            }
        }
    }
}
