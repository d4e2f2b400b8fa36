/*
 * Fills a caller-supplied, array-backed ByteBuffer from a process stream and advances its position
 * without flipping it. Each function reports NEW_DATA_ARRIVED only if at least one byte was read.
 */
@file:JvmName("ProcessesRunnerBlockingKt")

package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

const val BYTES_BUFFER_SIZE = 32 * 1024

const val CHAR_BUFFER_SIZE = 16 * 1024

/**
 * buff.array() throws for buffers without an accessible backing array.
 */
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
  var read = 0

  // Reading continues only while the stream reports available bytes, so this returns instead of
  // waiting for more output.
  while (available() > 0) {
    val readCount = read(
      buff.array(), buff.arrayOffset() + buff.position(), buff.remaining()
    )

    if (readCount > 0) {
      read += readCount
      buff.position(buff.position() + readCount)
      Thread.yield()
      // A full buffer ends the loop even if more data is pending.
      if (buff.hasRemaining()) continue
    }
    break
  }

  return if (read > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var read = 0

  while (true) {
    // This loops until end of stream or a full buffer, blocking on the stream between reads.
    val readCount = read(
      buff.array(), buff.arrayOffset() + buff.position(), buff.remaining()
    )

    if (readCount > 0) {
      read += readCount
      buff.position(buff.position() + readCount)
      Thread.yield()
      if (buff.hasRemaining()) continue
    }
    break
  }

  return if (read > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}
