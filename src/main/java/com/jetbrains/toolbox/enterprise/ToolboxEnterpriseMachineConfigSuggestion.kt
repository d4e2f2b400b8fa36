package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

/** A config offered by an invitation link: parsed, and as the bytes to store once the user accepts it. */
class ToolboxEnterpriseMachineConfigSuggestion(
    val config: TbeMachineConfig,
    val rawBytes: ByteArray,
)
