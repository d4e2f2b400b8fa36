/*
 * Builds snackbar messages from translated texts; each factory picks the message and, where one is
 * needed, a translated action label. Placeholders {0} and {1} take the arguments in order. For
 * example, incompatibleUpdate joins the issues with ", ".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.getI18n

/** A message for the window's snackbar, with the label of its action if it has one. */
data class SnackbarInfo(val message: String, val actionLabel: String? = null) {
    companion object {
        fun updateError(error: String) = SnackbarInfo(error, getI18n().tr("Retry"))

        fun incompatibleUpdate(version: String, issues: List<String>) =
            SnackbarInfo(getI18n().tr("Version {0} is not compatible with this system: {1}", version, issues.joinToString()), getI18n().tr("Don't show again"))

        fun enterpriseMinimumSupportedVersion(companyName: String, version: String) =
            SnackbarInfo(getI18n().tr("{0} requires version {1} or later", companyName, version), getI18n().tr("Update"))

        fun enterpriseMinimumSupportedVersionNoUpdate(companyName: String, version: String) =
            SnackbarInfo(getI18n().tr("{0} requires version {1} or later", companyName, version))

        fun closeIDEs() = SnackbarInfo(getI18n().tr("Close the running tools and try again"), getI18n().tr("Retry"))
    }
}
