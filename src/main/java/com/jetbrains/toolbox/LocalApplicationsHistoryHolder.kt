/*
 * Gives each channel its history object, and drops that object when the channel goes away.
 */
package com.jetbrains.toolbox

/**
 * The install history of each channel: which build is active and what a rollback goes back to.
 */
interface LocalApplicationsHistoryHolder {
    fun getHistory(channel: LocalChannel): ApplicationHistory

    /** Forgets the history of [channel], which was removed. */
    fun deleteEntry(channel: LocalChannel)
}
