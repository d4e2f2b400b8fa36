/*
 * Keeps one ApplicationHistory per channel directory, creates it on the first request and drops it
 * when the channel's entry is deleted. A read-write lock guards the map. A lookup takes only the
 * read lock, and only a miss takes the write lock. Detected channels bypass the map and all share
 * DetectedApplicationHistory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.tinylog.kotlin.Logger

/**
 * History holder that creates histories on demand.
 */
class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {
  private val lock = ReentrantReadWriteLock()
  private val histories = mutableMapOf<File, ApplicationHistory>()

  override fun getHistory(channel: LocalChannel): ApplicationHistory {
    if (channel.isDetected) return DetectedApplicationHistory
    val channelDirectory = channel.channelDirectory

    lock.read {
      // The return inside the lambda leaves getHistory while still holding only the read lock.
      histories[channelDirectory]?.let { history -> return history }
    }

    // getOrPut checks again under the write lock, because another thread may have added the entry
    // after the read lock was released; a ReentrantReadWriteLock cannot upgrade a held read lock
    // to a write lock.
    return lock.write {
      histories.getOrPut(channelDirectory) { LocalApplicationsHistoryImpl(File(channelDirectory, messages[3])) }
    }
  }

  override fun deleteEntry(channel: LocalChannel) {
    lock.write {
      val channelDirectory = channel.channelDirectory
      // A failed delete is only logged. The cached entry is removed in any case, so the next
      // getHistory builds a new history.
      if (!File(channelDirectory, messages[2]).delete()) Logger.debug(messages[1] + channelDirectory)
      histories.remove(channelDirectory)
    }
  }

  private companion object {
    val messages = arrayOf(
      /* 0 */ decode(90, toXorChars("\u001c\u0004%\n\u0014\u0002\u0014\u0004\u001b+/\u00062.D\u000c81\u0011\u0015K\u0006\u000b!+\u0011\b)"))
,
      /* 1 */ decode(123, toXorChars("+\u0015/\r\u001dTi\u0019\u0015w\u001bBy+N\u001cx\u0004N-\u000c\u001cx\u000bD~\u0013\u001a-\u0013:CT\u0000+-")),
      /* 2 */ decode(13, toXorChars("V7\tINzX)\b\u000f<X&\u001f")),
      /* 3 */ decode(51, toXorChars(")(;-,u\u000e{1*/c}\u001dC~/:?zY\u0014>'=d<Z\u00023+=/8^\u00023,,`8"))
    )
    private fun toXorChars(s: String): CharArray = s.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(0x78).toChar() }
    private fun decode(i: Int, cs: CharArray): String = String(cs.apply { for (j in cs.indices) this[j] = this[j].code.xor(i.xor(when (j % 7) { 0 -> 29; 1 -> 80; 2 -> 16; 3 -> 3; 4 -> 60; 5 -> 117; else -> 120 })).toChar() }).intern()
  }
}
