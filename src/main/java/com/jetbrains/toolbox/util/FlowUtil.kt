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
    while (true) {
        val current = value
        val index = current.indexOfFirst(predicate)
        val previous = if (index >= 0) current[index] else null
        val updated = update(previous)
        val next = when {
            index >= 0 && updated == null -> current.filterIndexed { i, _ -> i != index }
            index >= 0 -> current.mapIndexed { i, element -> if (i == index) updated!! else element }
            updated != null -> current + updated
            else -> current
        }
        if (compareAndSet(current, next)) return previous
    }
}
