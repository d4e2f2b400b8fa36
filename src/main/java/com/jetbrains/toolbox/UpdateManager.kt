/*
 * Exposes the self-update state as a flow and runs the update itself.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Updates of this application itself.
 */
interface UpdateManager {
    val status: StateFlow<UpdateInfo>

    fun hasUpdate(): Boolean

    suspend fun update(automaticUpdate: Boolean)
}
