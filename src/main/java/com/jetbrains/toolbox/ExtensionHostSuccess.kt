/*
 * Marks an Extension record as successful by copying the host given at construction and setting
 * successful to true.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension

class ExtensionHostSuccess(
    private val host: String
) : (Extension) -> Unit {
    override fun invoke(extension: Extension) {
        extension.host = this.host
        extension.successful = SUCCESSFUL
    }

    companion object {
        private val SUCCESSFUL: Boolean = true

    }
}
