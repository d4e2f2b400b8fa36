/*
 * Applied to channel settings, replaces their filter with the result of converting the captured
 * applications filter.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class SkipUpdateFilterLambda(private val filter: LocalApplicationsFilter) : Function1<ChannelSettings, Unit> {

    override fun invoke(settings: ChannelSettings) {
        settings.filter = filter.toFilterInSettings()
    }
}
