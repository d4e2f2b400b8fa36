/*
 * Accepts each application type except those VisualStudio.isVisualStudioApplicationType reports as
 * Visual Studio types.
 */
package com.jetbrains.toolbox

class VisualStudioApplicationsFilter : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        return !VisualStudio.isVisualStudioApplicationType(applicationType)
    }
}
