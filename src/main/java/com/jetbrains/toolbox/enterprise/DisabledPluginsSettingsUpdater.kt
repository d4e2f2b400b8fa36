package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Updates the enterprise disabled and not-disabled plugin ids in [ChannelSettings].
 *
 * @param opts the new options to set
 */
internal class DisabledPluginsSettingsUpdater(
  private val opts: EnterpriseSettingsResponse.DisabledPluginOptions
) : (ChannelSettings) -> Unit {

  override fun invoke(settings: ChannelSettings) {
    settings.enterpriseDisabledPluginIds = opts.disabledPluginIds
    settings.enterpriseNotDisabledPluginIds = opts.notDisabledPluginIds
  }
}
