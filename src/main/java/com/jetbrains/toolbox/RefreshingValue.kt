/*
 * Provides a Lazy whose value is set at construction and then replaced from a loop launched in the
 * caller's scope. The loop calls fetch, stores any non-null result, then sleeps one hour after a
 * success or one minute after a failure. It ends only when the scope is cancelled.
 */
package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * A value that is read at once and fetched anew in the background: until a fetch gives one, it is the
 * initial value. A fetch that fails (or gives null) keeps the last value and is tried again sooner.
 */
class RefreshingValue<T> private constructor(initial: T) : Lazy<T> {
  /**
   * Volatile, because the loop writes the value from the scope's thread while readers may be on
   * any thread.
   */
  @Volatile
  override var value: T = initial
    private set

  /**
   * Always true, since a value exists from construction on.
   */
  override fun isInitialized(): Boolean = true

  companion object {
    private val REFRESH_PERIOD: Duration = 1.hours
    private val RETRY_PERIOD: Duration = 1.minutes

    /** A value that starts as [initial] and is replaced by what [fetch] gives, in this scope, now and then each hour. */
    fun <T> CoroutineScope.refreshing(initial: T, fetch: suspend () -> T?): RefreshingValue<T> {
      val holder = RefreshingValue(initial)
      launch {
        while (true) {
          val fetched = try {
            fetch()
          } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope stops the loop instead of
            // being logged and retried as a failure.
            throw e
          } catch (e: Exception) {
            Logger.warn(e) { "Fetching a value failed, keeping ${holder.value}" }
            null
          }
          if (fetched != null) holder.value = fetched
          // A null result and an exception are handled alike: the next try comes one minute later
          // instead of one hour.
          delay(if (fetched != null) REFRESH_PERIOD else RETRY_PERIOD)
        }
      }
      return holder
    }
  }
}
