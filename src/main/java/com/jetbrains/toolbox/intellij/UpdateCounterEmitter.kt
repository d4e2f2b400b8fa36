/*
 * Atomically increments the shared counter and emits the new value to the state flow for its
 * collectors.
 */
package com.jetbrains.toolbox.intellij

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow

internal class UpdateCounterEmitter(private val state: MutableStateFlow<Int>, private val counter: AtomicInteger) {
    suspend fun invoke() {
        state.emit(counter.incrementAndGet())
    }
}
