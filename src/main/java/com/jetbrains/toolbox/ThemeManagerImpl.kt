/*
 * Reads the theme from the latest settings value on every access, never caching it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Theme

/** The colour theme that the user chose for the window. */
class ThemeManagerImpl(private val settingsManager: SettingsManager) {
    val theme: Theme
        get() = settingsManager.settings.value.ui.theme
}
