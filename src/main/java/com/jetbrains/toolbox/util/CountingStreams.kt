/*
 * Wraps streams so that every byte passing through, in either direction, is added to a shared
 * counter.
 */
package com.jetbrains.toolbox.util

import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Reads through [stream] and adds the number of bytes read (skipped ones too) to [counter]. */
class CountingInputStream(stream: InputStream, private val counter: FileUtil.Counter) : FilterInputStream(stream) {
  /**
   * Only real bytes are counted: the -1 at end of stream, and a bulk read that returns 0 or -1,
   * add nothing.
   */
  override fun read(): Int = super.read().also { if (it >= 0) counter.inc(1) }

  override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) counter.inc(it.toLong()) }

  override fun skip(n: Long): Long = super.skip(n).also { if (it > 0) counter.inc(it) }

  // Marks would count the bytes read again after a reset.
  override fun markSupported(): Boolean = false
}

/** Writes through to [stream] and adds the number of bytes written to [counter]. */
class CountingOutputStream(stream: OutputStream, private val counter: FileUtil.Counter) : FilterOutputStream(stream) {
  override fun write(b: Int) {
    out.write(b)
    counter.inc(1)
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    // Writing straight to out skips FilterOutputStream's byte-at-a-time loop, which would call
    // write(Int) for each byte and so count every byte twice.
    out.write(b, off, len)
    counter.inc(len.toLong())
  }
}
