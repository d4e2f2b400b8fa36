/*
 * Configures ChannelSettings from the local applications filter, converted to its settings form,
 * and from the manager's updateAllAutomatically tool setting, which is read again on each
 * invocation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

class LocalApplicationChannelSettings(
    private val filter: LocalApplicationsFilter,
    private val manager: ApplicationManagerImpl,
) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.filter = filter.toFilterInSettings()
        settings.installAutomatically = manager.settingsManager.settings.value.tools.updateAllAutomatically
    }
}
