/*
 * Small flow helpers: waiting for the first non-null value, an atomic find-and-replace on a state
 * flow that holds a list, and watching a flow for changes between consecutive values.
 */
package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Suspends until the flow gives a non-null value and returns it. */
suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()

/**
 * Atomically replaces the first element that matches [predicate] with [update] of it (or adds the update of
 * null at the end when none matches); a null update removes the element. Returns the element that was there.
 */
fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(update: (T?) -> T?, predicate: (T?) -> Boolean): T? {
    // The whole step is retried whenever another writer changed the list in between, so update may
    // run more than once and should have no side effects.
    while (true) {
        val current = value
        val index = current.indexOfFirst(predicate)
        val previous = if (index >= 0) current[index] else null
        val updated = update(previous)
        val next = when {
            // For example, with [a, b, c] and a predicate that matches b: an update to null gives
            // [a, c], an update to b2 gives [a, b2, c], and with no match an update of null to d
            // gives [a, b, c, d].
            index >= 0 && updated == null -> current.filterIndexed { i, _ -> i != index }
            index >= 0 -> current.mapIndexed { i, element -> if (i == index) updated!! else element }
            updated != null -> current + updated
            else -> current
        }
        if (compareAndSet(current, next)) return previous
    }
}

/**
 * Follows the flow (for as long as the caller runs) and calls [block] with the value before and the value after each
 * change; the value that the flow holds at the start is only remembered.
 */
suspend fun <T> onChange(flow: Flow<T>, block: suspend (old: T, new: T) -> Unit) {
    var seen = false
    var previous: T? = null
    flow.collect { value ->
        @Suppress("UNCHECKED_CAST")
        if (seen && value != previous) block(previous as T, value)
        seen = true
        previous = value
    }
}
