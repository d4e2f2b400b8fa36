/*
 * Gives the default folder for shell launchers.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Where shell launchers go when the user chose no folder: "scripts" under the application's local data.
 */
class OSShellLaunchersPathResolver {
    /**
     * Returns null when the local data location cannot be resolved, since any exception from it is
     * caught.
     */
    fun resolveShellLinksTargetFolder(): String? =
        try {
            File(StandardPaths.appLocalDataLocationFile, "scripts").absolutePath
        } catch (e: Throwable) {
            null
        }
}
