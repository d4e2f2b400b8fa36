/*
 * Offers top-level function forms of SelfSettings accessors, each forwarding to the member of the
 * same name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

// Static forms of the SelfSettings helpers, as some callers use them.

fun getApplicationInstallDirectory(settings: SelfSettings): String = settings.getApplicationInstallDirectory()

/**
 * Forwards to the member and returns the SelfSettings that the member gives back.
 */
fun setApplicationInstallDirectory(settings: SelfSettings, path: String): SelfSettings =
    settings.setApplicationInstallDirectory(path)

/** The folder for shell scripts that the user chose, or null for the default one. */
fun getShellLinksFolder(settings: SelfSettings): String? = settings.shellScripts.location?.takeIf { it.isNotEmpty() }
