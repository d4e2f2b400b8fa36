/*
 * Pairs a local plugins url with the authenticated repository entry that is served there.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo

/** The local address at which the plugins proxy serves one authenticated plugin repository. */
interface IntelliJPluginsProxyInfo {
    val localPluginsUrl: String
    val feedItem: IntelliJAuthenticatedPluginsRepoInfo
}
