/*
 * Throttles a suspending action with a timestamp, guarded by a mutex, that is set only after a run
 * reports success.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs [action] at most once per [period]: [performIfNecessary] does nothing until the period since
 * the last run whose [action] answered true is over; a run that answers false or null is tried again.
 */
class RepeatAfterPeriod(
    private val period: Duration,
    private val action: suspend () -> Boolean?,
) {
    private val mutex = Mutex()
    private var lastDone: Instant? = null

    suspend fun performIfNecessary() = mutex.withLock {
        val last = lastDone
        // Inside the period the call returns without running; with a period of one hour, a call 30
        // minutes after the last success does nothing.
        if (last != null && Instant.now().isBefore(last.plus(period))) return@withLock
        // The timestamp is taken after the action finishes, so the period counts from the end of
        // the successful run. Holding the mutex makes concurrent callers wait rather than run the
        // action twice.
        if (action() == true) lastDone = Instant.now()
    }
}
