/*
 * Implements a publish-subscribe pair: Signal holds the handler list and raises values, and Slot
 * exposes only subscribing. Because the list is copy-on-write, a handler may subscribe while a
 * value is being raised, and the delivery already running does not reach it. Nothing offers a way
 * to unsubscribe.
 */
package com.jetbrains.toolbox

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import org.tinylog.kotlin.Logger

/**
 * An event that the class holding it raises with [invoke]; others subscribe to it through its [slot].
 * Each raised value goes to every handler subscribed at that moment, in the order they subscribed, on
 * the raising thread. A handler that fails is logged and the others still get the value.
 */
class Signal<T : Any>(private val type: KClass<T>? = null) {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  /** The side of this signal that others see: they can subscribe to it but not raise it. */
  val slot: Slot<T> = Slot { handler -> handlers += handler }

  operator fun invoke(value: T) {
    for (handler in handlers) {
      try {
        // Only Exception is caught, so an Error stops delivery to the handlers after this one.
        handler(value)
      } catch (e: Exception) {
        // The optional KClass serves only to put the type's name in this log message.
        Logger.error(e) { "A handler of a signal${type?.let { " of ${it.simpleName}" } ?: ""} failed on $value" }
      }
    }
  }
}

/** Raises a signal that carries no value. */
operator fun Signal<Unit>.invoke() = invoke(Unit)

/** Where handlers subscribe to a [Signal]: `slot { value -> ... }` calls the block for every value raised from then on. */
class Slot<T : Any> internal constructor(private val subscribe: ((T) -> Unit) -> Unit) {
  // Subscribing runs the block that the Signal supplied, which appends the handler to its list.
  operator fun invoke(handler: (T) -> Unit) = subscribe(handler)
}
