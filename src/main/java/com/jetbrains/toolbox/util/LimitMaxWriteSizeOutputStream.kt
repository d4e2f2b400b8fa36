package com.jetbrains.toolbox.util

import java.io.OutputStream

// Passes writes on to the wrapped stream in chunks of at most buffSize bytes.
class LimitMaxWriteSizeOutputStream(private val buffSize: Int, private val os: OutputStream) : OutputStream() {
  override fun write(b: Int) {
    write(ByteArray(1) { b.toByte() }, 0, 1)
  }


  override fun write(b: ByteArray, off: Int, len: Int) = synchronized(this) {
    var locOff = off
    var locLen = len
    while (locLen > buffSize) {
      os.write(b, locOff, buffSize)
      locOff += buffSize
      locLen -= buffSize
    }

    os.write(b, locOff, locLen)
  }

  override fun flush() = synchronized(this) { os.flush() }


  override fun close() = synchronized(this) { os.close() }
}
