package com.jetbrains.toolbox

/**
 * Cancel [subLifetime].
 *
 * @param subLifetime The progress to cancel.
 */
internal suspend fun cancelSubLifetime(subLifetime: ActionProgress) {
    subLifetime.cancel()
}
