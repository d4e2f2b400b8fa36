/*
 * Implements IntelliJPluginsProxy so that it resolves no local plugins: resolveLocalPlugins
 * returns null for every item.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

object NoIntelliJProxy : IntelliJPluginsProxy {
  override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? {
    return null
  }
}
