/*
 * Provides general file, path and URL helpers: empty-directory checks, recursive copy and move
 * with fallbacks, directory size and time totals, filename and path checks, desktop-file parsing,
 * icon data URLs, URI query parsing into an OAuth response, and a simple timer. Most functions
 * stand alone, but moveFile falls back to copyRecursively, and both copy helpers can call
 * syncTimestamp. The only shared mutable state is iconsCache, a concurrent map that
 * getIconUrlFromExe reads and fills.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef.DWORD
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

// String constants of this file, looked up by index.
private val stringTable: (Int) -> String = { index ->
  val strings: Array<String> = Array(89) { "" }
  strings[index]
}

/**
 * Returns false for plain files and missing paths; for a directory, it opens a stream and reports
 * empty when there is no first entry, and use closes the stream.
 */
fun File.isEmptyDirectory(): Boolean {
  if (!isDirectory)
    return false

  return Files.newDirectoryStream(toPath()).use {
    it.iterator().hasNext().not()
  }
}

/**
 * singleOrNull gives null both when nothing matches and when two or more items match, so
 * duplicates are treated like absence.
 */
fun findVsFeedItem(localDetectedFeed: List<LocalFeedItem>, vsId: String): LocalFeedItem? =
  localDetectedFeed.singleOrNull { it.applicationType == vsId }

fun syncTimestamp(fromFile: File, toFile: File) {
  // Negative times are skipped because File.setLastModified throws IllegalArgumentException for
  // them.
  fromFile.lastModified().takeIf { it >= 0L }?.let { timestamp -> toFile.setLastModified(timestamp) }
}

/**
 * Copies the tree with Files.copy(), keeping attributes and not following links.
 * If that fails, the error is logged and the standard library copy is used instead.
 */
fun copyRecursively(sourcePath: File, targetPath: File, syncTimestamp: Boolean = false) {
  try {
    // walkTopDown also yields the root, whose relative path is empty, so it maps to targetPath
    // itself; a single-file source is therefore copied straight to targetPath.
    if (sourcePath.isDirectory && !targetPath.exists()) {
      targetPath.mkdirs()
    }

    sourcePath.walkTopDown().forEach { file ->
      val targetFile = targetPath / file.toRelativeString(sourcePath)
      if (file.isDirectory) {
        targetFile.mkdirs()
      } else {
        // Without REPLACE_EXISTING, an existing target file throws FileAlreadyExistsException,
        // which sends control to the fallback below.
        Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
      }
    }

    // Only the root's time is set here, because COPY_ATTRIBUTES already carries the times of the
    // copied files.
    if (syncTimestamp) {
      syncTimestamp(sourcePath, targetPath)
    }
  } catch (e: Throwable) {
    Logger.error(e, stringTable(7) + sourcePath + stringTable(20) + targetPath + stringTable(62) + e.message + stringTable(38))
    // The fallback overwrites existing files and reuses directories made by the first attempt;
    // anything it throws reaches the caller.
    sourcePath.copyRecursively(targetPath, overwrite = true)
  }
}

private fun max(left: Instant, right: Instant): Instant = if (left.isAfter(right)) left else right

/**
 * The walk starts from zero and EPOCH, so an unreadable or empty tree yields size 0 and EPOCH
 * times.
 */
fun getDirectoryInfo(directory: File): DirectoryInfo {
  var totalSize = 0L
  var totalLastModified: Instant = Instant.EPOCH
  var totalLastAccessed: Instant = Instant.EPOCH

  Files.walkFileTree(directory.toPath(), object : FileVisitor<Path> {
    override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes): FileVisitResult {
      totalLastModified = max(totalLastModified, attrs.lastModifiedTime().toInstant())
      totalLastAccessed = max(totalLastAccessed, attrs.lastAccessTime().toInstant())

      return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
      // Only file sizes are summed, not directory entries; for example, files of 10 and 20 bytes
      // give 30.
      totalSize += attrs.size()
      totalLastModified = max(totalLastModified, attrs.lastModifiedTime().toInstant())
      totalLastAccessed = max(totalLastAccessed, attrs.lastAccessTime().toInstant())
      return FileVisitResult.CONTINUE
    }

    // Entries that can't be read are skipped rather than aborting the walk, so the totals cover
    // only readable entries.
    override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE

    override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE
  })

  return DirectoryInfo(totalSize, totalLastModified, totalLastAccessed)
}

const val SHELL_LINK_NAME_MAX_LENGTH = 140
const val CUSTOM_NAME_MAX_LENGTH = 90

/**
 * The pattern is built once at load time and has an extra part appended only on Windows, so the
 * allowed characters differ by OS.
 */
private val allowedFilenameCharsRegexp = Regex(stringTable(60) + (if (OS.isWindows)  stringTable(75) else "") + "")

fun isAllowedFilename(filename: String): Boolean {
  if (filename.isEmpty()) {
    return false
  }

  // The length check runs before the regex, and matches requires the whole name to fit the
  // pattern.
  if (filename.length > SHELL_LINK_NAME_MAX_LENGTH) {
    return false
  }

  return allowedFilenameCharsRegexp.matches(filename)
}

/**
 * @param copyAsLastAttempt - true: is a flag indicating whether the file should be copied instead of
 * being moved directly in case of the move operation failure.
 */
fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
  // renameTo reports failure by returning false rather than throwing, so the other strategies are
  // tried in turn.
  if (sourcePath.renameTo(targetPath)) {
    return
  }

  if (OS.isWindows) {
    // Flag 1 is the Win32 MOVEFILE_REPLACE_EXISTING option, and canonical paths are passed to the
    // native call.
    if (Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath, targetPath.canonicalPath, DWORD(1L))) {
      return
    } else {
      val lastErrorMessage = Kernel32Util.getLastErrorMessage()
      Logger.error(stringTable(87) + sourcePath + stringTable(41) + targetPath + stringTable(65) + lastErrorMessage)
    }
  }

  if (copyAsLastAttempt) {
    try {
      // The copy keeps timestamps, and any failure is wrapped with its cause; deleteRecursively
      // returns false instead of throwing, so a partial delete is not reported.
      copyRecursively(sourcePath, targetPath, true)
      sourcePath.deleteRecursively()
    } catch (t: Throwable) {
      throw Exception(stringTable(85) + sourcePath + stringTable(41) + targetPath + stringTable(65) + t.message, t)
    }
  } else {
    throw Exception(stringTable(73) + sourcePath + stringTable(41) + targetPath)
  }
}

fun copyFile(fromFile: File, toFile: File, syncTimestamp: Boolean = false) {
  // copyTo without overwrite throws if toFile already exists.
  fromFile.copyTo(toFile)

  if (syncTimestamp) {
    syncTimestamp(fromFile, toFile)
  }

  if (!OS.isWindows && fromFile.canExecute()) {
    // The owner-only executable bit is copied on non-Windows systems only.
    toFile.setExecutable(true, true)
  }
}

/**
 * This function checks if relative path points under rootDirectory.
 * @throws IllegalStateException if relative path is absolute or not under root directory
 * @return canonicalized File under the root directory
 */
fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
  if (relativePath.contains(stringTable(70)) || relativePath.contains("")) {
    throw IllegalStateException(stringTable(27) + relativePath)
  }

  val file = File(relativePath)
  if (file.isAbsolute) {
    throw IllegalStateException(stringTable(42) + relativePath)
  }

  // Canonicalizing resolves dot segments and links before the prefix test, which ignores case on
  // Windows; for root /r, "a/../b" gives /r/b and is accepted, while "../x" gives /x and is
  // rejected.
  val newPath = File(rootDirectory, relativePath).canonicalPath
  if (newPath.startsWith(rootDirectory.canonicalPath, OS.isWindows)) {
    return File(newPath)
  } else {
    throw IllegalStateException(stringTable(63) + newPath + stringTable(51) + rootDirectory.path + "")
  }
}

/**
 * Function for macOS, that returns the single matching application subdirectory
 */
fun getMacAppUnderDirectory(directory: File): File {
  // listFiles returns null when the directory can't be listed, and that case becomes an exception;
  // exactly one match is required.
  val appDirs = directory.listFiles { parent, name -> name.endsWith(stringTable(58)) && File(parent, name).isDirectory }
    ?: throw IllegalStateException(stringTable(40) + directory + stringTable(80))

  if (appDirs.isEmpty()) {
    throw IllegalStateException(stringTable(35) + directory + "")
  }

  if (appDirs.size > 1) {
    throw IllegalStateException(stringTable(74) + directory + stringTable(79) + appDirs.joinToString { it.name })
  }

  return appDirs.single()
}

fun removeDirectoryRecursive(dir: File) {
  // The Boolean result is ignored, so a partial delete fails silently.
  dir.deleteRecursively()
}

private val desktopFileSectionRegex = Regex(stringTable(45))

/**
 * Returns an empty map for a missing file; later duplicate keys overwrite earlier ones.
 */
fun parseDesktopFile(file: File): Map<String, String> {
  val map = mutableMapOf<String, String>()

  if (file.exists()) {
    val lines = file.readLines()

    for (line in lines) {
      if (line.startsWith("") || line.isEmpty()) {
        continue
      }
      // When a second section header appears, parsing stops and the pairs gathered so far are
      // returned.
      if (desktopFileSectionRegex.matchEntire(line) != null) {
        // only handle the first section
        if (line == stringTable(33)) {
          continue
        } else {
          return map
        }
      }

      // Splitting only at the first '=' lets values contain '=', and lines without '=' are
      // skipped.
      val elements = line.split('=', limit = 2)
      if (elements.size != 2)
        continue

      map[elements[0]] = elements[1]
    }
  }
  return map
}

fun getPresentablePath(path: String): String {
  // The String is rewritten and then handed to the File overload, which canonicalizes it.
  return getPresentablePath(File(path.replace(stringTable(29), StandardPaths.home.canonicalPath).replace(stringTable(71), "").replace(stringTable(0), "")))
}

fun getPresentablePath(path: File): String {
  val stringPath = path.canonicalPath
  // truncate home dir
  return if (!OS.isWindows) {
    // Every occurrence of the canonical home path is removed, not just a leading one.
    stringPath.replace(StandardPaths.home.canonicalPath, "")
  } else stringPath

}

/**
 * Entries are never evicted, and failed extractions are not cached, so they are retried on every
 * call.
 */
private val iconsCache = ConcurrentHashMap<File, String>()

fun getIconUrlFromExe(exePath: File): String {
  val foundInCache = iconsCache[exePath]
  if (foundInCache != null) {
    return foundInCache
  }

  var icon: ByteArray? = null
  try {
    icon = Win32Integration.extractIcon(exePath)
  } catch (e: Throwable) {
    // Extraction errors are logged and treated like a missing icon, so the caller gets an empty
    // string.
    Logger.warn(e, stringTable(39) + exePath)
  }

  if (icon == null) {
    return ""
  }

  val extension = if (Win32Integration.isPNG(icon)) {
    stringTable(69)
  } else {
    stringTable(48)
  }

  val base64 = Base64.getEncoder().encodeToString(icon)
  val iconUrl = stringTable(12) + extension + stringTable(49) + base64

  // If another thread stored a URL first, putIfAbsent returns it, so concurrent callers get the
  // same string.
  return iconsCache.putIfAbsent(exePath, iconUrl) ?: iconUrl
}

fun getProtocol(remoteUrl: String): String? {
  // The first matching prefix wins, so the order matters; unknown URLs give null.
  return when {
    remoteUrl.startsWith(stringTable(9)) -> stringTable(36)
    remoteUrl.startsWith(stringTable(5)) -> stringTable(30)
    remoteUrl.startsWith(stringTable(31)) -> stringTable(25)
    remoteUrl.startsWith(stringTable(72)) -> stringTable(57)
    else -> null
  }
}

fun String.toURI(): URI? {
  return try {
    URI(this)
  } catch (t: Throwable) {
    // A malformed string gives null with a warning, never an exception.
    Logger.warn(stringTable(77) + this)
    null
  }
}

private val restrictedChars = Regex(stringTable(84))
fun replaceRestrictedCharsAndTruncate(string: String): String {
  if (string.isEmpty()) return ""
  // Truncation comes after trimming, so a 100-character cleaned name is cut to 90 and may end with
  // an underscore.
  return restrictedChars.replace(string, "").trimStart('_').trimEnd('_').take(CUSTOM_NAME_MAX_LENGTH)
}

@Deprecated("Please use local logger instead!")
fun catchAndLogException(prefix: String = stringTable(16), action: () -> Unit) {
  try {
    action()
  } catch (t: Throwable) {
    // Every Throwable, including Errors, is swallowed after logging.
    Logger.error(t, prefix + t.message)
  }
}

/**
 * EPOCH itself counts as invalid, which matches the EPOCH defaults getDirectoryInfo returns when
 * nothing is seen.
 */
fun Instant.isValid() : Boolean = this.isAfter(Instant.EPOCH)

/**
 * zip pairs elements by index, so order matters.
 */
fun <T> List<T>.deepEquals(other: List<T>): Boolean {
  if (size != other.size) return false

  // as list with same size
  return zip(other).all {
    // as list of pairs
    it.first == it.second
  }
}

/**
 * A URI with no query gives an empty map; pieces that don't split into exactly two parts are
 * dropped, and both parts are decoded as UTF-8.
 */
fun URI.parseQuery(): Map<String, String> {
  return query?.split("")
    ?.map { it.split("").map { s -> URLDecoder.decode(s, Charsets.UTF_8) } }
    ?.filter { it.size == 2 }
    ?.associate { it[0] to it[1] } ?: emptyMap()
}

fun URI.toOAuthResponse(): OAuth2Response {
  val queryMap = parseQuery()

  // Parameters missing from the query become null fields.
  return OAuth2Response(
    access_token = queryMap[stringTable(26)],
    refresh_token = queryMap[stringTable(18)],
    error = queryMap[stringTable(43)],
    error_description = queryMap[stringTable(3)],
    token_type = queryMap[stringTable(23)],
    expires_in = queryMap[stringTable(14)]
  )
}

/**
 * Each read of this property records the current time and returns a new lambda that reports the
 * milliseconds elapsed since then, never less than 1 (0 ms reports 1), so read it once at the
 * start and keep the lambda.
 */
val durationTracer: () -> String get() {
  val start = Instant.now()

  return {
    val duration = Duration.between(start, Instant.now()).toMillis().coerceAtLeast(1L)
    "$duration" + ""
  }
}
