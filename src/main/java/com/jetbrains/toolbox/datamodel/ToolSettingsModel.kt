package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The settings page of one installed tool. Each SettingsModelSectionProvider fills in its own
 * section when the page is shown and applies it when the user saves the page.
 */
@Serializable
data class ToolSettingsModel(
    var intellij: IntelliJModel? = null,
    var customNames: CustomNamesModel? = null,
    var shellScripts: ShellScriptsModel? = null,
    var resharper: JsonObject? = null,
    /** Update channel that the IDE itself is set to, when known. */
    val intellijUpdateChannel: String? = null,
)

/** Memory and data folder of an IDE of the IntelliJ platform. */
@Serializable
data class IntelliJModel(
    val xmx: String? = null,
    val defaultXmx: String? = null,
    /** Common folder of the IDE's config, system and plugins folders; empty for the defaults. */
    val dataLocation: String? = null,
)

/** Names that other installed tools already carry. */
@Serializable
data class CustomNamesModel(
    val names: List<String> = emptyList(),
)

/**
 * The values that end in "Con" are the tool's shell script setting and its default. The folder is
 * marked as user-set apart from its value, so the page can tell a chosen folder from the default
 * one.
 */
@Serializable
data class ShellScriptsModel(
    val shellLinksSupported: Boolean = false,
    val shellLinksFolderIsUserSet: Boolean = false,
    val shellLinksFolder: String? = null,
    val defaultShellScriptCon: String? = null,
    val shellScriptCon: String? = null,
)
