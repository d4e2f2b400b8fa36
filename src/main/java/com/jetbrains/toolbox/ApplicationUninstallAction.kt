/*
 * Removes an installed application's files after checking that no process is running from its
 * directory. start reports progress, confirms that the channel directory exists, and calls
 * checkRunningApplications, which scans processes on macOS, Linux and Windows. On Windows it also
 * renames the directory to a timestamped path unless told to skip that step. Detected installs are
 * then removed through a platform uninstaller or system commands and return early; other installs
 * are deleted recursively from whatever directory the check returned. Messages come from two
 * string tables: the outer one is decoded in the companion init, and the nested PathStrings table
 * is decoded on first access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

/**
 * The loop below waits one second between attempts, so a rename that keeps failing costs about two
 * seconds before errorResult is reached.
 */
private const val WIN_MOVE_FILE_MAX_ATTEMPTS = 3

class ApplicationUninstallAction(
    private val item: LocalFeedItem,
    private val progress: ActionProgress,
) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table from two encoded segments of length-prefixed chunks.
        init {
            // The table has 25 slots. The first segment starts with chunk length 8 and key 83, and
            // the second starts with 66 and key 53. After each chunk, the next character gives the
            // next chunk's length.
            val decoded = arrayOfNulls<String>(25)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var key = 83
            var index = -1
            var lastSegment = false
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                decoded[count++] = decryptString(key, toXorChars(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 66
                key = 53
                index = -1
                lastSegment = true
            }
            strings = decoded as Array<String>
        }

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val baseStream = s.toCharArray()
            // Only single-character chunks get the extra XOR with 0x69.
            if (baseStream.size < 2) {
                baseStream[0] = (baseStream[0].code xor 0x69).toChar()
            }
            return baseStream
        }

        @JvmStatic
        private fun decryptString(key: Int, baseStream: CharArray): String {
            // The mask cycles through seven values by position and is combined with the key before
            // each XOR; results are interned.
            for (position in baseStream.indices) {
                val mask = when (position % 7) {
                    0 -> 35
                    1 -> 77
                    2 -> 89
                    3 -> 47
                    4 -> 44
                    5 -> 24
                    else -> 105
                }
                baseStream[position] = (baseStream[position].code xor (key xor mask)).toChar()
            }
            return String(baseStream).intern()
        }

        /**
         * Drops empty strings only and keeps duplicates: for a plain absolute path such as
         * /opt/app, all three forms match, and the list holds three identical entries.
         */
        private fun listOfNonEmpty(vararg path: String): List<String> =
            path.filter { it.isNotEmpty() }

        /**
         * Returns the directory the caller must delete: dir itself, or the renamed path on
         * Windows. After a successful rename, dir no longer names the files. Each OS flag is
         * checked independently.
         */
        suspend fun checkRunningApplications(dir: File, skipMoving: Boolean): File {
            if (OS.isMac) {
                val paths = listOfNonEmpty(
                    dir.absolutePath,
                    dir.canonicalPath,
                    dir.path
                )
                // The macOS scan receives the absolute, canonical and raw forms, so a match on any
                // of them fails the check.
                if (Processes.scanForProcessesFromPath(paths)) {
                    Logger.info(PathStrings.strings[5])
                    errorResult(PathStrings.strings[15])
                }
            }
            if (OS.isLinux) {
                val uniquePaths = listOfNonEmpty(
                    dir.path,
                    dir.canonicalPath,
                    dir.absolutePath
                )
                // scanProcPidCwd is given the same three forms in a different order; any hit fails
                // the check.
                if (Processes.scanProcPidCwd(uniquePaths)) {
                    Logger.info(PathStrings.strings[10])
                    errorResult(PathStrings.strings[4])
                }
            }
            if (OS.isWindows) {
                // A substring match on the canonical path counts: with dir C:\apps\idea, a process
                // running from C:\apps\idea2 also matches.
                if (Win32Integration.listPathsOfWindowsRunningProcesses().any { it.contains(dir.canonicalPath) }) {
                    Logger.info(PathStrings.strings[10])
                    errorResult(PathStrings.strings[9])
                }

                if (!skipMoving) {
                    var renamed = false
                    // The new name is the canonical path plus a fixed suffix and the current epoch
                    // milliseconds, so a path ending in idea and a time of 1234 ms give idea, then
                    // the suffix, then 1234.
                    val suffix = PathStrings.strings[6] + Instant.now().toEpochMilli()
                    val newPath = File(dir.canonicalPath + suffix)

                    // Up to three rename attempts, one second apart.
                    for (attempt in 1..WIN_MOVE_FILE_MAX_ATTEMPTS) {
                        if (attempt != 1) {
                            delay(1000)
                        }
                        // Each failure is logged with its attempt number and then retried; the
                        // exception itself is not kept.
                        try {
                            moveFile(dir, newPath, false)
                            renamed = true
                            Logger.info(PathStrings.strings[3] + dir + PathStrings.strings[11] + newPath)
                            break
                        } catch (e: Throwable) {
                            Logger.info(
                                PathStrings.strings[7] + dir + PathStrings.strings[16] + newPath +
                                    PathStrings.strings[8] + attempt
                            )
                        }
                    }

                    if (!renamed) {
                        errorResult(PathStrings.strings[9])
                    }
                    // A renamed path is returned only on Windows and only when moving was not
                    // skipped.
                    return newPath
                }
            }

            return dir
        }

        private object PathStrings {
            val strings: Array<String>

            // Decodes the string table from two encoded segments of length-prefixed chunks.
            init {
                val decoded = arrayOfNulls<String>(18)
                var count = 0
                var data = ""
                var length = data.length
                var chunkLength = 47
                var key = 68
                var index = -1
                var lastSegment = false
                while (true) {
                    index++
                    val chunk = data.substring(index, index + chunkLength)
                    decoded[count++] = decryptString(key, toXorChars(chunk))
                    index += chunkLength
                    if (index < length) {
                        chunkLength = data[index].code
                        continue
                    }
                    if (lastSegment) {
                        break
                    }
                    data = ""
                    length = data.length
                    chunkLength = 6
                    key = 56
                    index = -1
                    lastSegment = true
                }
                strings = decoded as Array<String>
            }

            @JvmStatic
            private fun toXorChars(s: String): CharArray {
                val baseStream = s.toCharArray()
                if (baseStream.size < 2) {
                    baseStream[0] = (baseStream[0].code xor 0x58).toChar()
                }

                return baseStream
            }

            @JvmStatic
            private fun decryptString(key: Int, baseStream: CharArray): String {
                for (position in baseStream.indices) {
                    val mask = when (position % 7) {
                        0 -> 73
                        1 -> 57
                        2 -> 118
                        3 -> 101
                        4 -> 64
                        5 -> 126
                        else -> 88
                    }
                    baseStream[position] = (baseStream[position].code xor (key xor mask)).toChar()
                }
                return String(baseStream).intern()
            }
        }
    }

    suspend fun start() {
        // The progress text is translated through i18n.tr before it is shown.
        progress.update(i18n.tr(strings[18]))

        // The channel directory is what gets checked and possibly renamed, while detected installs
        // below work on item.installDir instead.
        val installDir: File = item.channel.channelDirectory
        if (!installDir.exists()) {
            errorResult(strings[20] + item.feedItem.applicationType + strings[22])
        }

        // Any failure from the check, including its own errorResult calls, is reported again with
        // the item's presentable name and version as a prefix.
        val directoryToBeRemoved = try {
            // isDetected doubles as skipMoving, so detected installs are never renamed before
            // their own removal runs.
            checkRunningApplications(installDir, item.isDetected)
        }
        catch (e: Throwable) {
            errorResult(item.feedItem.presentableFullNameAndVersion + e.message)
        }

        if (item.isDetected) {
            if (OS.isWindows && item.uninstaller == null) {
                Logger.error(strings[13] + item.applicationDir)
            }
            val winUninstaller = item.uninstaller
            // The Windows uninstaller runs with no arguments and is waited for. Its failures are
            // only logged, and nothing is deleted afterwards.
            if (OS.isWindows && winUninstaller != null) {
                try {
                    Processes.executeProcessAndWait(
                        File(winUninstaller),
                        emptyList()
                    )
                } catch (e: Throwable) {
                    Logger.error(e, strings[12] + e.message)
                }
                return
            }

            val installDirPath = item.installDir
            if (OS.isMac) {
                try {
                    // On macOS, a fixed program is tried first with a fixed flag and the install
                    // path; the quoted command below runs only if that call throws.
                    Processes.executeProcessAndWait(
                        File(strings[19]),
                        listOf(strings[7], installDirPath)
                    )
                } catch (e: Throwable) {
                    Logger.warn(e, strings[8] + installDirPath + strings[21] + e.message)

                    // Quotes and backslashes would break the quoted command below.
                    if (installDirPath.contains('\\') || installDirPath.contains('\'') || installDirPath.contains('\"')) {
                        Logger.error(strings[6] + installDirPath + strings[23])
                        return
                    }

                    try {
                        // The install path is embedded between fixed table entries inside one
                        // argument, which is why the quote check above must pass first.
                        Processes.executeProcessAndWait(
                            File(strings[14]),
                            listOf(
                                strings[3],
                                strings[17] + (strings[0] + installDirPath + "") + strings[9]
                            )
                        )
                    } catch (e: Throwable) {
                        Logger.error(e, strings[4] + installDirPath + strings[24] + e.message)
                    }
                }
                return
            } else if (OS.isLinux) {
                // Linux deletes item.installDir directly rather than the directory returned by the
                // check.
                removeDirectoryRecursive(File(installDirPath))
                return
            } else {
                errorResult(item.feedItem.presentableFullNameAndVersion + strings[10])
            }
        }

        // Reached only for items that are not detected, so the directory here may be the renamed
        // Windows path.
        Logger.info(strings[2] + directoryToBeRemoved)
        try {
            removeDirectoryRecursive(directoryToBeRemoved)
        } catch (e: Throwable) {
            // If recursive removal throws, the parent is removed only when it has no entries or
            // cannot be listed; otherwise the exception is dropped.
            val parent = directoryToBeRemoved.parentFile
            if (parent.list().isNullOrEmpty()) {
                removeDirectoryRecursive(parent)
            }
        }
    }
}
