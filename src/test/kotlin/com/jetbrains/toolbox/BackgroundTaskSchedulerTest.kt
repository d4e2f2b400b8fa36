/*
 * Checks BackgroundTaskScheduler. runAndSchedule runs a task at once and then repeatedly after a
 * period, puts a fresh DownloadSession from the scheduler's DownloadManager into each run, and
 * keeps going after a run throws. schedule waits a full period before its first run. A counting
 * download manager records how many sessions were made, and PlainSession is a minimal
 * DownloadSession that can be placed in a coroutine context.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// In the program every run gets a session of DownloadManagerImpl, whose DownloadSessionImpl fails when first used
// (empty string table); the download manager here hands out plain sessions instead.
class BackgroundTaskSchedulerTest {
    /**
     * Incremented on every createSession and compared with the run count below.
     */
    private val sessions = AtomicInteger()
    private val downloadManager = object : DownloadManager {
        override val downloadDirectory = File(".")
        override val fileDownloader: FileDownloader get() = error("not used")
        override fun createSession(): DownloadSession = PlainSession().also { sessions.incrementAndGet() }
        override suspend fun cleanupDownloadDirectory(force: Boolean) = Unit
    }
    private val scheduler = BackgroundTaskScheduler(downloadManager)

    @AfterEach
    fun tearDown() {
        scheduler.cancel()
    }

    @Test
    fun `a task runs again and again in its own session, also after a failed run`() {
        val runs = AtomicInteger()
        val withSession = AtomicInteger()
        // A short period: since the first run throws, reaching four runs shows that a failure does
        // not end the schedule.
        val job = scheduler.runAndSchedule(20) {
            // coroutineContext is the context of the running task, so this sees whether the
            // scheduler put a session into it.
            if (coroutineContext[DownloadSession] != null) withSession.incrementAndGet()
            if (runs.incrementAndGet() == 1) error("first run fails")
        }
        // Polls for at most 150 × 20 ms = 3 s, and stops sleeping once four runs have been seen.
        repeat(150) { if (runs.get() < 4) Thread.sleep(20) }
        job.cancel()
        assertTrue(runs.get() >= 4, "runs: ${runs.get()}")
        // Every run had a session, including the failing first one, whose count is taken before it
        // throws.
        assertEquals(runs.get(), withSession.get())
        // Each run gets a session of its own, so at least as many were created as there were runs.
        assertTrue(sessions.get() >= runs.get())

        // scheduled tasks wait one period before their first run
        val later = AtomicInteger()
        // With a period of 60_000, the first run would come far after the 200 ms sleep.
        scheduler.schedule(60_000) { later.incrementAndGet() }
        Thread.sleep(200)
        assertEquals(0, later.get())
    }

    /**
     * Keyed by DownloadSession, so coroutineContext[DownloadSession] finds it inside a run.
     */
    private class PlainSession : AbstractCoroutineContextElement(DownloadSession), DownloadSession {
        override val httpClient = OkHttpClient()
        override suspend fun post(url: String, query: Map<String, String>, authorization: String?) = error("not used")
        override suspend fun post(url: String, json: JsonObject) = error("not used")
        override suspend fun getAsync(url: String, size: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean) =
            error("not used")
    }
}
