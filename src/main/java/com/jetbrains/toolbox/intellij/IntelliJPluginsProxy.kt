/*
 * Declares the single call that maps an installed IDE to its local plugins proxy.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

/** Serves an installed IDE's authenticated plugin repository from a local address, or answers null when it has none. */
interface IntelliJPluginsProxy {
    fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo?
}
