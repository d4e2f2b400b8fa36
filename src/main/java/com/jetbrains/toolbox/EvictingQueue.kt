/*
 * Keeps at most capacity items in insertion order and drops the oldest one when full. The size
 * check and the change both happen under the lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EvictingQueue<T>(private val capacity: Int = 50) {
  val elements = mutableListOf<T>()
  private val lock = ReentrantLock()
  fun push(value: T) = lock.withLock {
    if (elements.size < capacity) {
      elements.add(value)
    } else {
      elements.removeAt(0)
      elements.add(value)
    }
  }
}
