/*
 * Returns the current time as whole Unix epoch seconds.
 */
package com.jetbrains.toolbox.accounts

import java.time.Instant

/** The clock of the account code; open so that a test can set the time. */
open class TimeProvider {
    open fun nowInSeconds(): Long = Instant.now().epochSecond
}
