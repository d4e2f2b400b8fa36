/*
 * Fills a tool-settings usage record with the changed field, its on/off state and, when known, an
 * amount.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class ToolSettingsStateCallback(
    private val field: ToolSettingsField,
    private val state: Boolean,
    private val amount: Int?,
) : Function1<FusFieldDescriptions.ToolSettings, Unit> {
    override fun invoke(settings: FusFieldDescriptions.ToolSettings) {
        settings.field = field
        settings.state = FusEnums.State.of(state)
        // A null amount leaves whatever the record already holds for amount untouched.
        amount?.let {
            settings.amount = it
        }
    }
}
