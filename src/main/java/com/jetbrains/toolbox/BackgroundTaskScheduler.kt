package com.jetbrains.toolbox

import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Runs tasks again and again in the background, each run in a fresh download session. A failed run
 * is logged and the task keeps its schedule.
 */
class BackgroundTaskScheduler(
    private val downloadManager: DownloadManager,
) : CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    /** Runs [task] every [periodMs], the first time one period from now. */
    fun schedule(periodMs: Long = DEFAULT_PERIOD_MS, task: suspend () -> Unit): Job = launch {
        while (isActive) {
            delay(periodMs)
            runOnce(task)
        }
    }

    /** Runs [task] now and then every [periodMs]. */
    fun runAndSchedule(periodMs: Long, task: suspend () -> Unit): Job = launch {
        while (isActive) {
            runOnce(task)
            delay(periodMs)
        }
    }

    private suspend fun runOnce(task: suspend () -> Unit) {
        try {
            withContext(downloadManager.createSession()) { task() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.error(e, "Background task failed")
        }
    }

    companion object {
        val DEFAULT_PERIOD_MS: Long = TimeUnit.HOURS.toMillis(1)
    }
}
