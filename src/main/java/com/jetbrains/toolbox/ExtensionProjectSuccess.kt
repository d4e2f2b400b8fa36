/*
 * Marks an ExtensionProject record as successful by copying the host, protocol and action given at
 * construction and setting successful to true.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

class ExtensionProjectSuccess(
    private val host: String,
    private val protocol: String,
    private val action: String
) : (ExtensionProject) -> Unit {
    override fun invoke(project: ExtensionProject) {
        project.host = this.host
        project.protocol = this.protocol
        project.action = this.action
        project.successful = true
    }

}
