package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineExceptionHandler
import org.tinylog.kotlin.Logger

/**
 * Logs what a coroutine of a service scope failed with, instead of letting it reach the thread's
 * uncaught-exception handler; the scope's other coroutines go on (the scopes use a SupervisorJob).
 */
val loggingCoroutineExceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { context, throwable ->
    Logger.error(throwable, "Uncaught exception in $context")
}
