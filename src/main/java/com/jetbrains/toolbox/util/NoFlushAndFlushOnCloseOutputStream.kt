/*
 * Lets writers flush as often as they like without reaching the underlying stream, which gets a
 * single flush just before it is closed.
 */
package com.jetbrains.toolbox.util

import java.io.FilterOutputStream
import java.io.OutputStream

/** Writes through to [os] but passes no flush on until it is closed: then it flushes and closes [os]. */
class NoFlushAndFlushOnCloseOutputStream(os: OutputStream) : FilterOutputStream(os) {
  override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

  override fun flush() {}

  override fun close() {
    out.use { it.flush() }
  }
}
