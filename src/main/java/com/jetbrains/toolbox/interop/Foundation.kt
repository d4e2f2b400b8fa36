/*
 * Exposes the Objective-C runtime calls by name only; each of them throws
 * UnsupportedOperationException through macOnly, whatever arguments it gets.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer

/**
 * STAND-IN for the bindings to macOS's Objective-C runtime (Foundation: classes, messages, NSString).
 * That runtime exists only on macOS, so every call fails with [UnsupportedOperationException]; the
 * callers reach it only when OS.isMac.
 */
object Foundation {
  /**
   * Its return type is Nothing, so it fits every function's return type.
   */
  private fun macOnly(): Nothing = throw UnsupportedOperationException("The Objective-C runtime exists only on macOS")

  /** The class object named [className]. */
  fun getClass(className: String): Pointer = macOnly()

  /** Sends the message [selector] with [args] to [receiver] and returns its answer. */
  fun invoke(receiver: Pointer, selector: String, vararg args: Any?): Pointer = macOnly()

  /** A new NSString holding [text]. */
  fun nsString(text: String): Pointer = macOnly()
}
