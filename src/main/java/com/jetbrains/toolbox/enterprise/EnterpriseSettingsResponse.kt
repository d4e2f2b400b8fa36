package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/** Settings of the organization for the tools, as the Toolbox Enterprise server sends them. */
@Serializable
data class EnterpriseSettingsResponse(
    val disabledPluginOptions: DisabledPluginOptions? = null,
) {
    /** Plugins that the organization turns off in the IDEs, and those it keeps on although they are off by default. */
    @Serializable
    data class DisabledPluginOptions(
        val disabledPluginIds: List<String> = emptyList(),
        val notDisabledPluginIds: List<String> = emptyList(),
    )
}
