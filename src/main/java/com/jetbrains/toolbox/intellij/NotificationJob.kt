/*
 * Wraps one IdeNotification so a suspending call can show it later.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

internal class NotificationJob(private val notification: IdeNotification) {
    suspend fun invoke(scope: CoroutineScope) {
        notification.showNotification()
    }
}
