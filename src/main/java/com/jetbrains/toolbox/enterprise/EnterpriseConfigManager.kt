package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The Toolbox Enterprise config of this machine, if it belongs to an organization. */
interface EnterpriseConfigManager : CoroutineScope {
    /** The config in force, or null when the machine belongs to no organization. */
    val solidConfig: StateFlow<TbeMachineConfig?>

    /** The file the config in force was read from. */
    val configPath: File?
}
