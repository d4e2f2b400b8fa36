/*
 * Matches a build string exactly against the build that an install item would install.
 */
package com.jetbrains.toolbox

internal class ApplicationManagerImplIsUpdateBuild(private val installItem: InstallItem) : (String) -> Boolean {
    override fun invoke(build: String): Boolean {
        return build == installItem.remoteItem.build
    }
}
