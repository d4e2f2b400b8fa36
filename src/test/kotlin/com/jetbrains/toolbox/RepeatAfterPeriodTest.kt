/*
 * Checks that RepeatAfterPeriod.performIfNecessary runs its action and uses the answer to decide
 * whether the next call runs it again.
 */
package com.jetbrains.toolbox

import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RepeatAfterPeriodTest {
    @Test
    fun `a run that answers false or null is tried again, a run that answers true waits for the period`() = runBlocking {
        val answers = mutableListOf(null, false, true, true)
        val repeat = RepeatAfterPeriod(Duration.ofDays(1)) { answers.removeFirst() }
        repeat(4) { repeat.performIfNecessary() }
        // Trace: null and false leave the next call free to run again; the first true starts a
        // one-day wait, so the fourth call runs nothing and one true stays in the list.
        assertEquals(listOf(true), answers)
    }
}
