/*
 * Provides file and stream helpers: recursive copy and delete, checked directory creation, durable
 * writes, size formatting and parsing, directory size measurement and stream wrappers. A string
 * table is decoded once in the object's init block. It supplies unit postfixes, suffixes for
 * parsing and message prefixes, so it has to be filled before the postfix fields read it.
 * Formatting divides by the largest binary unit the size reaches, and parsing multiplies by the
 * unit its suffix names. writeAndFlush creates parent directories through mkdirs and calls flush
 * before closing, so the data is on disk when it returns.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.copyFile
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import org.tinylog.kotlin.Logger
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.nio.file.Files
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

object FileUtil {

  /**
   * Read only by index; each index is fixed to one use, such as a postfix, a parse suffix or a
   * message prefix.
   */
  private val strings: Array<String>

  init {
    // Decodes the string table from two blobs of length-prefixed segments, each blob with its own key
    val decoded = arrayOfNulls<String>(39)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var segmentLength = 4
    var pos = -1
    var key = 74
    var secondBlob = false
    while (true) {
      // The first increment steps over the length character, so each segment starts just after it.
      pos++
      decoded[count++] = decodeString(key, stringToChars(blob.substring(pos, pos + segmentLength)))
      pos += segmentLength
      if (pos < blobLength) {
        // The character right after a segment holds the next segment's length.
        segmentLength = blob[pos].code
        continue
      }
      if (secondBlob) break
      secondBlob = true
      blob = ""
      blobLength = blob.length
      segmentLength = 7
      pos = -1
      key = 87
    }
    @Suppress("UNCHECKED_CAST")
    strings = decoded as Array<String>
  }

  /**
   * Binary units: each step is 1024 times the previous one.
   */
  val KB = 1024L
  val MB = 1024L * KB
  val GB = 1024L * MB
  val TB = 1024L * GB

  /**
   * Kotlin runs initializers in source order, and the init block comes earlier, so strings is
   * already filled here.
   */
  val B_POSTFIX: String = strings[38]
  val KB_POSTFIX: String = strings[5]
  val MB_POSTFIX: String = strings[28]
  val GB_POSTFIX: String = strings[32]
  val TB_POSTFIX: String = strings[10]

  /**
   * Receives each increment passed by the counting wrappers.
   */
  interface Counter {
    fun inc(count: Long)
  }

  /**
   * Null is ignored and an IOException from close is swallowed, so callers can use this in cleanup
   * paths.
   */
  fun close(closeable: Closeable?) {
    if (closeable == null) return
    try {
      closeable.close()
    } catch (e: IOException) {
    }
  }

  /**
   * Does nothing if source and target are the same or the source is missing. A directory is copied
   * child by child, and parents are created only for files, so an empty source directory produces
   * nothing at the target.
   */
  fun copy(from: File, to: File) {
    if (from == to) return
    if (!from.exists()) return
    if (from.isFile) {
      to.parentFile?.mkdirs()
      copyFile(from, to)
    } else {
      val files = from.listFiles() ?: return
      for (file in files) {
        copy(file, File(to, file.name))
      }
    }
  }

  /**
   * Ignores the mkdirs result and checks isDirectory afterward, so a directory that already exists
   * passes. A path taken by a file gets a different message from other failures.
   */
  @Throws(IOException::class)
  fun mkdirs(path: File) {
    path.mkdirs()
    if (!path.isDirectory) {
      if (path.isFile) {
        throw IOException(strings[4] + path)
      }
      throw IOException(strings[22] + path)
    }
  }

  /**
   * Deletes children depth-first and stops at the first child that fails. Then it tries the file
   * itself up to 10 times, 10 ms apart, and counts it as done once it no longer exists. An
   * interrupt ends the retries with false.
   */
  fun delete(file: File): Boolean {
    val files = file.listFiles()
    if(files != null) {
      for(nestedFile in files) {
        if(!delete(nestedFile)) {
          return false
        }
      }
    }

    var nRetry = 10
    while (nRetry-- > 0) {
      if (file.delete() || !file.exists()) return true
      try {
        Thread.sleep(10)
      } catch (ex: InterruptedException) {
        break
      }
    }
    return false
  }

  @JvmOverloads
  fun formatFileSize(fileSize: Long, maxFractionDigits: Int = 2): String {
    val numberFormat = DecimalFormat().apply {
      decimalFormatSymbols = DecimalFormatSymbols().also { it.decimalSeparator = '.' }
      roundingMode = RoundingMode.FLOOR
      maximumFractionDigits = maxFractionDigits
    }

    return when {
      fileSize >= TB -> {
        numberFormat.format(fileSize.toDouble() / TB.toDouble()) + TB_POSTFIX
      }
      fileSize >= GB -> {
        numberFormat.format(fileSize.toDouble() / GB.toDouble()) + GB_POSTFIX
      }
      fileSize >= MB -> {
        numberFormat.format(fileSize.toDouble() / MB.toDouble()) + MB_POSTFIX
      }
      fileSize >= KB -> {
        numberFormat.format(fileSize.toDouble() / KB.toDouble()) + KB_POSTFIX
      }
      else -> {
        fileSize.toString() + B_POSTFIX
      }
    }
  }

  /**
   * Spaces are removed and the text is lowercased before suffix checks. A matched suffix is cut
   * off, two characters in the first group and three in the second, and the rest is parsed
   * recursively and multiplied by the unit. Text with no suffix must be a plain Long.
   */
  fun parseFileSize(fileSizeStr: String): Long {
    val noSpaces = fileSizeStr.replace(" ", "")
    val stripped = noSpaces.trim { it <= ' ' }
    val unitToLower = stripped.lowercase(Locale.getDefault())

    if (unitToLower.length >= 3) {
      if (unitToLower.endsWith(strings[31])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 2)) * KB
      if (unitToLower.endsWith(strings[26])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 2)) * MB
      if (unitToLower.endsWith(strings[24])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 2)) * GB
      if (unitToLower.endsWith(strings[3])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 2)) * TB
    }
    if (unitToLower.length >= 4) {
      if (unitToLower.endsWith(strings[23])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 3)) * KB
      if (unitToLower.endsWith(strings[21])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 3)) * MB
      if (unitToLower.endsWith(strings[6])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 3)) * GB
      if (unitToLower.endsWith(strings[13])) return parseFileSize(unitToLower.substring(0, unitToLower.length - 3)) * TB
    }

    return stripped.toLong()
  }

  /**
   * Usable space is read before any walk. A file counts as one entry, with its length clamped at
   * zero. A directory is walked by DirectorySizeVisitor through shared atomics. The result is null
   * if the visitor sets stop, if the walk throws IOException (logged), or if the path is neither a
   * file nor a directory.
   */
  fun directorySize(repositoryPath: File): DirectoryInfo? {
    val reportedUsableSpace = repositoryPath.usableSpace
    if (repositoryPath.isFile)
      return DirectoryInfo(max(0, repositoryPath.length()), 1, reportedUsableSpace)
    else if (repositoryPath.isDirectory()) {
      try {
        val totalSize = AtomicLong(0)
        val totalFiles = AtomicInteger(0)
        val stop = AtomicBoolean()
        Files.walkFileTree(repositoryPath.toPath(), DirectorySizeVisitor(totalSize, totalFiles, stop))
        if (!stop.get())
          return DirectoryInfo(totalSize.get(), totalFiles.get(), reportedUsableSpace)
      } catch (e: IOException) {
        Logger.warn(e, strings[25] + e.message)
      }
    }
    return null
  }

  @Throws(IOException::class)
  fun writeAndFlush(file: File, data: ByteArray) {
    file.parentFile?.let { mkdirs(it) }
    file.outputStream().use {
      it.write(data)
      flush(it)
    }
  }

  /**
   * Null streams are skipped. Any Throwable is logged at info level and the loop goes on, so one
   * failing stream does not stop the rest from being flushed.
   */
  fun flushAndCatch(vararg streams: OutputStream?) {
    for (stream in streams) {
      if (stream == null) continue
      try {
        stream.flush()
      } catch (t: Throwable) {
        Logger.info(t, strings[8] + t.message)
      }
    }
  }

  @Throws(IOException::class)
  fun flush(fos: FileOutputStream) {
    fos.channel.force(true)
    fos.fd.sync()
  }

  private fun fromAtomicLong(counter: AtomicLong): Counter = FromAtomicLongCounter(counter)

  /**
   * These overloads wrap the AtomicLong in FromAtomicLongCounter, which adds each increment to it.
   */
  fun countingStream(stream: InputStream, counter: AtomicLong) = countingStream(stream, fromAtomicLong(counter))
  fun countingStream(stream: OutputStream, counter: AtomicLong) = countingStream(stream, fromAtomicLong(counter))


  fun countingStream(stream: InputStream, counter: Counter): InputStream {
    return CountingInputStream(stream, counter)
  }

  fun countingStream(stream: OutputStream, counter: Counter): OutputStream {
    return CountingOutputStream(stream, counter)
  }

  fun nullOutputStream(): OutputStream = NullOutputStream()

  fun noFlushAndFlushOnCloseOutputStream(os: OutputStream): OutputStream = NoFlushAndFlushOnCloseOutputStream(os)

  fun nullInputStream(): InputStream {
    return NullInputStream()
  }

  fun streamFromBytes(buff: ByteArray): InputStream = streamFromBytes(buff, 0, buff.size)
  fun streamFromBytes(buff: ByteArray, off: Int, len: Int): InputStream = ByteArrayInputStream(buff, off, len)

  fun limitMaxWriteSize(os: OutputStream, buffSize: Int): OutputStream = LimitMaxWriteSizeOutputStream(buffSize, os)

  private class FromAtomicLongCounter(private val counter: AtomicLong): Counter {
    override fun inc(count: Long) {
      counter.addAndGet(count)
    }
  }
}

/**
 * Only a one-character segment has its single character XORed with 0x13 before decoding.
 */
private fun stringToChars(str: String): CharArray {
  val chars = str.toCharArray()
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x13).toChar()
  return chars
}

/**
 * Each character is XORed with the key XORed with a value that repeats every 7 positions. The
 * result is interned.
 */
private fun decodeString(key: Int, data: CharArray): String {
  val length = data.size
  var num = 0
  while (num < length) {
    data[num] = (data[num].code xor (key xor
        when (num % 7) {
          0 -> 126
          1 -> 42
          2 -> 115
          3 -> 94
          4 -> 20
          5 -> 18
          else -> 19
        })).toChar()
    ++num
  }
  return String(data).intern()
}
