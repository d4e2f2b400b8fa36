package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.getI18n
import kotlin.io.use
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  internal val progressManager: ProgressManager,
  internal val pending: ApplicationPendingActions,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  override suspend fun updateAllInstalledApplications() {
    Logger.info(strings[76])
    // `use` closes the progress on every exit, including the early returns below.
    progressManager.createProgress(getI18n().tr(strings[117]), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
      val model = modelHolder.model
      if (model == null) {
        notifications.showErrorMessage(getI18n().tr(strings[108]))
        return
      }

      progress.hide()
      // A null parent action means the overall update could not be registered, so nothing is
      // started.
      val parentAction = pending.subscribeUpdateAll(progress) ?: run {
        Logger.error(strings[38])
        notifications.showErrorMessage(getI18n().tr(strings[228]))
        return
      }

      for (localEntry in model.value.localEntries) {
        // Cancellation is checked only between items, and items already launched are not stopped
        // by this loop.
        if (parentAction.state.value.isCanceled) {
          // the whole update was cancelled, start no further items
          break
        }

        // Entries without a default update item are skipped.
        val itemToInstall = localEntry.getDefaultUpdateItem() ?: continue
        val localItem = localEntry.localItem
        // A null child action skips only this item, and the loop goes on with the rest.
        val childAction = pending.subscribe(localItem, getI18n().tr(strings[146]), ActionProgress.ProgressType.INDETERMINATE)
                          ?: run {
                            Logger.info(strings[218] + localItem + strings[183])
                            continue
                          }

        // forward this item's progress to the overall action
        launch {
          launchProgressUpdate(parentAction, childAction)
        }

        // launch a separate coroutine for each item that we want to update
        launch {
          launchItemUpdate(localEntry, this@ApplicationManagerImpl, itemToInstall, childAction)
        }
      }
    }
  }

  companion object {
    private val strings: Array<String>
  }

}
