/*
 * Decodes a process's output bytes into text incrementally and passes completed chunks to a
 * callback. Between calls, both buffers stay in write mode: flipped switches them to read mode and
 * compacts them back afterwards. decode forwards text up to the last CR or LF and keeps any
 * partial line. It forces a flush once either buffer is more than a third full. end decodes the
 * final bytes as end of input, flushes the decoder and emits whatever remains.
 */
package com.jetbrains.toolbox.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class ProcessOutputDecoder(charset: Charset, private val outputBuff: CharBuffer, private val callback: (String) -> Unit) {
  private val decoder = charset.newDecoder().apply {
    onMalformedInput(CodingErrorAction.REPLACE)
    onUnmappableCharacter(CodingErrorAction.REPLACE)
    // Malformed or unmappable input is replaced with an empty string, so those bytes are dropped.
    replaceWith("")
  }

  fun decode(buff: ByteBuffer) {
    buff.flipped {
      // Passing false leaves an incomplete multi-byte sequence in buff for the next call.
      decoder.decode(it, outputBuff, false)
    }
    outputBuff.flipped {
      // For "ab\ncd", i is 2, so "ab\n" goes to the callback and "cd" stays buffered.
      val i = outputBuff.lastIndexOfAny(charArrayOf('\r', '\n'))
      if (i >= 0) {
        callback(outputBuff.subSequence(0, i + 1).toString())
        outputBuff.position(i + 1)
      }
    }
    // With capacity 300, remaining below 200 means more than 100 chars are held, which triggers a
    // flush.
    if (buff.remaining() < buff.capacity() * 2 / 3) force()
    if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) force()
  }

  fun force() {
    outputBuff.flipped {
      val s = outputBuff.toString()
      if (s.isNotEmpty()) callback(s)
    }
    outputBuff.clear()
  }

  fun end(buff: ByteBuffer) {
    buff.flipped {
      decoder.decode(buff, outputBuff, true)
    }
    decoder.flush(outputBuff)
    force()
  }

  private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
    flip()
    try {
      return action(this)
    } finally {
      compact()
    }
  }

  private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
    flip()
    try {
      return action(this)
    } finally {
      compact()
    }
  }
}
