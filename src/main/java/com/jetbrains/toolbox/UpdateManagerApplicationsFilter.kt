/*
 * Accepts every application type except those for which UpdateManagerImpl.isSelf returns true.
 */
package com.jetbrains.toolbox

internal class UpdateManagerApplicationsFilter : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        return UpdateManagerImpl.isSelf(applicationType).not()
    }
}
