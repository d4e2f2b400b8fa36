/*
 * Function object that maps an ApplicationManagerModelRemoteEntry to its remoteItems, handing back
 * that list as the entry holds it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

private object GetDefaultConfigDirsRemotes : (ApplicationManagerModelRemoteEntry) -> List<RemoteFeedItem> {
  override fun invoke(remotes: ApplicationManagerModelRemoteEntry): List<RemoteFeedItem> {
    return remotes.remoteItems
  }
}
