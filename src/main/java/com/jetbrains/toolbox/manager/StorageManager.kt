/*
 * Exposes the stored application state as one mutable state flow, which callers read and replace.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The application's own state between runs (not the user's settings); every change is kept on disk.
 */
interface StorageManager {
    val storage: MutableStateFlow<Storage>
}
