/*
 * Streams for callers that need one but have no data to give and nothing to keep.
 */
package com.jetbrains.toolbox.util

import java.io.InputStream
import java.io.OutputStream

/** A stream with nothing in it: every read is at its end. */
class NullInputStream : InputStream() {
  override fun read(): Int = -1

  /**
   * A zero-length read returns 0 rather than -1, as the InputStream contract asks.
   */
  override fun read(b: ByteArray, off: Int, len: Int): Int = if (len == 0) 0 else -1
}

/** A stream that drops whatever is written to it. */
class NullOutputStream : OutputStream() {
  override fun write(b: Int) {}

  override fun write(b: ByteArray, off: Int, len: Int) {}
}
