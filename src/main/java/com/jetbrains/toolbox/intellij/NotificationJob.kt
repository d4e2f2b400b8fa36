package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

internal class NotificationJob(private val info: IdeNotification) {
    suspend fun invoke(scope: CoroutineScope) {
        info.showNotification()
    }
}
