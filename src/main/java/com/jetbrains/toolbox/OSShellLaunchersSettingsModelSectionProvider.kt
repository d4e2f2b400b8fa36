/*
 * Fills the shell-scripts section of a tool's settings model. It combines the app-level shell
 * links folder with the default and effective script names from the resolver.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(
    private val selfSettings: SettingsManagerImpl,
    private val resolver: OSShellLaunchersScriptNameResolver,
) : SettingsModelSectionProvider {

    override fun generateModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel,
    ) {
        val shellLinksFolder = selfSettings.getShellLinksFolderOrDefault()
        model.shellScripts = ShellScriptsModel(
            shellLinksSupported = item.isInstalled && item.feedItem.intelliJPlatform != null,
            shellLinksFolderIsUserSet = shellLinksFolder != null,
            shellLinksFolder = shellLinksFolder,
            defaultShellScriptCon = resolver.resolveDefaultItemPath(item),
            shellScriptCon = resolver.resolveItemPath(item),
        )
    }

    override suspend fun applyModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel,
    ) {
    }
}
