/*
 * Defines the settings service as a coroutine scope that holds the settings in a mutable state
 * flow. It also offers a signal and slots for proxy credential prompts and modal progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The user's settings, kept on disk, and the prompts that changing them may need.
 */
interface SettingsManager : CoroutineScope {
    val settings: MutableStateFlow<SelfSettings>

    val proxyCredentialsRequired: Signal<String>

    val onProxyCredentialsRequired: Slot<String>

    val onModalActionProgress: Slot<String>

    val onModalActionFinished: Slot<Unit>

    val isFirstRun: Boolean

    var proxyPassword: String
}
