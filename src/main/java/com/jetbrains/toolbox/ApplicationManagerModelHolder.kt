/*
 * Readers see a read-only flow. The implementation exposes the mutable one, starting from an empty
 * model, for whoever sets new models.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The current [ApplicationManagerModel], as it changes.
 */
interface ApplicationManagerModelHolder {
    val model: StateFlow<ApplicationManagerModel>
}

class ApplicationManagerModelHolderImpl : ApplicationManagerModelHolder {
    override val model: MutableStateFlow<ApplicationManagerModel> = MutableStateFlow(ApplicationManagerModel())
}
