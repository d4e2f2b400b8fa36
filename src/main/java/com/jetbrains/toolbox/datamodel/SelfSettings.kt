/*
 * Holds the program's settings as an immutable value. Each setter returns a changed copy, which
 * the caller must store for the change to last. A project's entry is looked up by its path and
 * created from ProjectSettings defaults the first time it changes. getOrderingIndex puts unknown
 * tools last: with three ordered tools, a tool not in the list gets index 3. The companion hands
 * out the shared reader and the pretty-printed writer of the settings file.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.StandardPaths
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The user's settings of the program, kept in the settings file by SettingsManagerImpl. The
 * no-argument value is what a first start without a settings file runs with.
 */
@Serializable
data class SelfSettings(
    val internal: InternalSettings = InternalSettings(),
    /** Start the program when the user logs in. */
    val autostart: Boolean = true,
    /** Folder where the tools are installed; null or empty for the default one. */
    val installLocation: String? = null,
    /** How many builds of a tool are kept installed, so that a rollback can go back to one. */
    val channelHistory: Int = 2,
    val ordering: OrderingSettings = OrderingSettings(),
    /** Per-project settings, by the project's path. */
    val projects: Map<String, ProjectSettings> = emptyMap(),
    val proxy: ProxySettings = ProxySettings(),
    val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    val statistics: StatisticsSettings = StatisticsSettings(),
    val network: NetworkSettings = NetworkSettings(),
    val ui: UISettings = UISettings(),
    val tools: ToolsSettings = ToolsSettings(),
    val update: UpdateSettings = UpdateSettings(),
    val jbaSettings: JetBrainsAccountSettings = JetBrainsAccountSettings(),
    /** Port of the local plugin-repository proxy, kept so that it stays the same across runs. */
    val intellijPluginsPort: Int? = null,
) {
    /**
     * A null installLocation and an empty one both mean the standard local data location.
     */
    fun getApplicationInstallDirectory(): String =
        installLocation?.takeIf { it.isNotEmpty() } ?: StandardPaths.appLocalDataLocation

    /**
     * The path is stored as given; an empty one falls back to the default in the getter above.
     */
    fun setApplicationInstallDirectory(path: String): SelfSettings = copy(installLocation = path)

    /** The tool that opens the project at [path] by default, or an empty value when none is set. */
    fun getDefaultOpenItem(path: String): ApplicationIdAndChannel =
        projects[path]?.defaultOpenItem ?: ApplicationIdAndChannel("", "")

    /**
     * A null item clears the project's default tool but keeps its entry.
     */
    fun setProjectDefaultOpenItem(path: String, item: ApplicationIdAndChannel?): SelfSettings =
        updateProject(path) { it.copy(defaultOpenItem = item) }

    /**
     * Hiding stores the current time as ISO-8601 text; unhiding clears it.
     */
    fun markProjectHidden(path: String, hidden: Boolean): SelfSettings =
        updateProject(path) { it.copy(hiddenAt = if (hidden) Instant.now().toString() else null) }

    /** Position of the tool in the installed tools' order, or the end of the list when it is not there. */
    fun getOrderingIndex(applicationType: String, channelId: String): Int =
        ordering.local.indexOf(ApplicationIdAndChannel(applicationType, channelId))
            .takeIf { it >= 0 } ?: ordering.local.size

    /**
     * Map plus replaces any existing entry for the path with the changed settings.
     */
    private fun updateProject(path: String, change: (ProjectSettings) -> ProjectSettings): SelfSettings =
        copy(projects = projects + (path to change(projects[path] ?: ProjectSettings())))

    companion object {
        /** Reads the settings file: unknown keys are skipped. */
        val parser: Json
            get() = Jsonx

        /** Writes the settings file, pretty printed with every default written out. */
        val diskWriter: Json
            get() = JsonxPrettyPrinted
    }
}
