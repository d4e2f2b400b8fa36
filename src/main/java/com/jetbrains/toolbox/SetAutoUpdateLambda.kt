/*
 * Applied to channel settings, overwrites the automatic-install flag with the captured autoUpdate
 * value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class SetAutoUpdateLambda(val autoUpdate: Boolean) : Function1<ChannelSettings, Unit> {

    override fun invoke(settings: ChannelSettings) {
        settings.installAutomatically = autoUpdate
    }
}
