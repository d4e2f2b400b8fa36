/*
 * Watches the application model and picks each local entry that has a default update and no action
 * in progress. For each one it builds an update notification and sends it, unless that
 * notification equals the last one sent for the same key. Sent notifications are kept in a map,
 * and each send runs in its own coroutine.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Tells each running IDE once that a newer build of it can be installed, when the model shows an
 * update for it that is not already being installed.
 */
class IntelliJUpdateNotifier(
    private val applicationManager: ApplicationManagerImpl,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val pendingActions: ApplicationPendingActions,
    private val updateManager: UpdateManagerImpl,
    private val statisticsManager: StatisticsManager,
) {
    /**
     * Keyed by stateKey. A changed notification for a key is sent again and replaces the stored
     * entry.
     */
    private val sent = mutableMapOf<String, IdeNotification>()
    private val sentCounter = AtomicInteger()

    /** How many notifications were sent. */
    private val sentCount = MutableStateFlow(0)

    init {
        applicationManager.launch {
            // collectLatest restarts the block on each new model. The sends use the outer
            // coroutine's scope, so a newer model does not cancel sends that have already started.
            modelHolder.model.collectLatest { model ->
                val newEntries = model.localEntries.mapNotNull { entry ->
                    val update = entry.getDefaultUpdateItem() ?: return@mapNotNull null
                    // An entry whose install or update is under way gets no notification.
                    if (pendingActions.isUnderProgress(entry.localItem) != null) return@mapNotNull null
                    IdeUpdateAvailableNotification(applicationManager, entry.localItem, update, statisticsManager)
                }.filter { sent[it.stateKey] != it }.associateBy { it.stateKey }
                Logger.info(UpdateNotificationsSummary(newEntries)())
                newEntries.forEach { (key, notification) ->
                    sent[key] = notification
                    // Each send runs on its own, so one slow IDE does not hold up the others.
                    launch {
                        NotificationJob(notification).invoke(this)
                        UpdateCounterEmitter(sentCount, sentCounter).invoke()
                    }
                }
            }
        }
    }
}
