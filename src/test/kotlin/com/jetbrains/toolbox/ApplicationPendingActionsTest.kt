/*
 * Exercises ApplicationPendingActions, which allows one running action per local channel and
 * reports progress through a shared ProgressManager. subscribe hands out an ActionProgress, or
 * null when the channel is busy. The action stays registered until its progress is closed, and
 * then the channel is free again. pendingProgress sums the steps of the running actions and
 * becomes null once none remain. waitNoPendingActionsAndLockAll runs its block only after every
 * action, including an update-all one, has finished, and it refuses new subscriptions while the
 * block runs. The last test covers follow, through which one progress mirrors another.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ActionProgress.ProgressType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// ProgressManager and ApplicationPendingActions joined as createToolboxServices joins them.
class ApplicationPendingActionsTest {
    private val progressManager = ProgressManager()
    private val pending = ApplicationPendingActions(progressManager)

    @AfterEach
    fun tearDown() {
        // pending is a coroutine scope, since the tests launch into it, so cancelling it stops
        // whatever coroutines a test left running.
        pending.cancel()
    }

    /**
     * The items differ only by their channel, which is what pending keys its actions on; the paths
     * are never touched.
     */
    private fun item(channelId: String) = LocalFeedItem(RemoteFeedItem(applicationType = "IDEA", build = "1"), "/opt/$channelId",
        File("/opt/$channelId"), LocalChannel(false, File("/opt/$channelId"), "IDEA", channelId, false))

    @Test
    fun `one action runs per channel, its steps add up in the pending progress, and it leaves when it finishes`() = runBlocking {
        // Started undispatched, so the collector already listens on progresses before subscribe
        // announces the new progress and cannot miss it.
        val announced = async(start = CoroutineStart.UNDISPATCHED) { progressManager.progresses.first() }
        val a = item("a")
        val install = pending.subscribe(a, "Installing", ProgressType.NORMAL)!!
        assertSame(install, withTimeout(5_000) { announced.await() })
        // A progress that subscribe creates from a title is cancellable.
        assertTrue(install.state.value.isCancellable)

        // Channel a still has a running action, so a second subscribe for it is refused with null.
        assertNull(pending.subscribe(a, "Again", ProgressType.NORMAL))
        val update = pending.subscribe(item("b"), progressManager.createProgress("Updating", ProgressType.NORMAL))!!
        // isUnderProgress returns the very progress that is registered for the channel.
        assertSame(install, pending.isUnderProgress(a))

        install.reset(ProgressType.NORMAL, 100, "download")
        install.advance(30)
        update.reset(ProgressType.NORMAL, 50, "download")
        update.advance(80) // never past the total
        // Expected sum: totals 100 + 50 = 150, steps 30 + 50 = 80, because update's advance(80)
        // stops at its total of 50; waiting for 80 skips any intermediate sums.
        val sum = withTimeout(5_000) { pending.pendingProgress.first { it?.currentStep == 80L } }!!
        assertEquals(ProgressData(ProgressType.NORMAL, 150, 80), sum)

        install.close()
        // The channel leaves state asynchronously after close, hence the wait.
        withTimeout(5_000) { pending.state.first { a.channel !in it } }
        update.close()
        // With both actions closed, the summed progress becomes null rather than a zero total.
        assertNull(withTimeout(5_000) { pending.pendingProgress.first { it == null } })
        // Channel a accepts a new action once its old one has left.
        assertNotNull(pending.subscribe(a, "Installing again", ProgressType.NORMAL))
    }

    @Test
    fun `a channel takes a new action right after its action finished`() {
        val a = item("a")
        val update = pending.subscribe(a, "Updating", ProgressType.NORMAL)!!
        // Every thread of the default dispatcher is kept busy, so that the action's watcher can't run meanwhile
        val threads = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        val busy = CountDownLatch(threads)
        val release = CountDownLatch(1)
        // Each launched coroutine takes one thread and blocks on release, so no other coroutine of
        // the scope can run until the latch opens.
        repeat(threads) { pending.launch { busy.countDown(); release.await() } }
        busy.await()
        update.close()
        // No watcher could have handled the close yet, so the channel must already be free when
        // close returns for this subscribe to succeed.
        val cleanUp = pending.subscribe(a, "Cleaning up", ProgressType.HIDDEN)
        // The threads are released only after the subscription, so the result above cannot depend
        // on a watcher having run.
        release.countDown()
        assertNotNull(cleanUp)
    }

    @Test
    fun `locking all waits for the running actions and refuses new ones meanwhile`() = runBlocking {
        val running = pending.subscribe(item("a"), "Installing", ProgressType.INDETERMINATE)!!
        // An update-all action counts as a running action too, and only one can be held at a time.
        val updateAll = pending.subscribeUpdateAll(progressManager.createProgress("Update all", ProgressType.NORMAL))!!
        assertNull(pending.subscribeUpdateAll(progressManager.createProgress("Update all", ProgressType.NORMAL)))

        // Starts non-null, so the final assertion fails if the locked block never ran or if
        // subscribe returned a progress inside it.
        var refused: ActionProgress? = running
        val locked = launch {
            pending.waitNoPendingActionsAndLockAll {
                refused = pending.subscribe(item("b"), "Installing", ProgressType.NORMAL)
            }
        }
        // Each delay gives the lock time to finish early if it ignored an open action: first both
        // are open, then only the update-all.
        delay(100)
        assertFalse(locked.isCompleted)
        running.close()
        delay(100)
        assertFalse(locked.isCompleted)
        updateAll.close()
        // With both actions closed, the lock is taken and the block runs.
        withTimeout(5_000) { locked.join() }
        assertNull(refused)
        // Once the locked block has ended, subscriptions are accepted again.
        assertNotNull(pending.subscribe(item("b"), "Installing", ProgressType.NORMAL))
    }

    @Test
    fun `a progress that follows another mirrors its steps and passes a cancel on`() = runBlocking {
        val outer = progressManager.createProgress("Update", ProgressType.NORMAL, isCancellable = true)
        val inner = progressManager.createProgress("Download", ProgressType.NORMAL, isCancellable = true)
        inner.reset(ProgressType.NORMAL, 10, "downloading")
        // follow suspends while it mirrors inner, so it runs in its own coroutine; it ends once
        // inner is closed.
        val following = launch { outer.follow(inner) }
        inner.advance(4)
        // The total and description set on inner before follow began reach outer together with the
        // later step.
        withTimeout(5_000) { outer.state.first { it.currentStep == 4L && it.totalSteps == 10L && it.description == "downloading" } }
        // The cancel of the following progress is passed on to the one it follows; the advance
        // after it changes inner's state once more.
        outer.cancel()
        inner.advance(1)
        withTimeout(5_000) { inner.state.first { it.isCanceled } }
        inner.close()
        withTimeout(5_000) { following.join() }
        // outer is closed separately from inner, and only then does awaitFinish return.
        outer.close()
        withTimeout(5_000) { outer.awaitFinish() }
    }
}
