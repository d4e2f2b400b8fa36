/*
 * Both listeners run in the settings manager's scope. On either trigger, refreshAll writes the
 * launcher of each channel's active build, as chosen by the channel's history.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Rewrites the shell launchers of the active build of every channel when the shell script settings or
 * a channel's settings (its script name) change. Starts listening when made.
 */
class OSShellLaunchersEvents(
    private val osShellLaunchers: OSShellLaunchers,
    private val channelSettingsManager: ChannelSettingsManager,
    private val settingsManager: SettingsManager,
    private val localApplications: LocalFeedItemsProvider,
    private val historyHolder: LocalApplicationsHistoryHolder,
) {
    init {
        settingsManager.launch {
            // drop(1) skips the value current at start, so creating this object rewrites nothing;
            // distinctUntilChanged ignores settings changes that leave the shell script settings
            // equal.
            settingsManager.settings.map { it.shellScripts }.distinctUntilChanged().drop(1).collect { refreshAll() }
        }
        settingsManager.launch {
            channelSettingsManager.channelSettingsUpdated.collect { refreshAll() }
        }
    }

    private suspend fun refreshAll() {
        for ((channel, items) in localApplications.localItems.value.groupBy { it.channel }) {
            if (items.isEmpty()) continue
            // A failing channel is logged, and the remaining channels are still written.
            try {
                osShellLaunchers.createShellScript(historyHolder.getHistory(channel).getActiveItem(items))
            } catch (e: Throwable) {
                Logger.error(e, "Could not update the shell launcher of $channel")
            }
        }
    }
}
