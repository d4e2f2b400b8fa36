/*
 * Hides the platform behind one interface: opening links, files and the event log, and finding old
 * IDE folders by name patterns such as "Foo*".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

/**
 * What the rest of the program asks of the operating system: open things and find old IDE data.
 */
interface OSIntegrationManager {
    fun openUrl(url: String)

    fun editFile(filename: String)

    fun openEventLog(eventLogPath: String)

    /** The recent-projects files of older IDE configurations that match [patterns]. */
    fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String>

    /** The directories that match [patterns], each with the part of its name the pattern captured. */
    fun getOldPaths(patterns: List<String>): List<Pair<String, File>>
}
