/*
 * Handles links whose host matches a fixed value. It makes sure the requested build is installed,
 * then either forwards the link to a running instance or launches a new one. handle drives the
 * flow: it waits for local detection, lets an install already in progress finish, falls back to
 * tryInstall, and passes the resulting build to startFleetIfRequired. getRunning finds a live
 * process by matching per-process files in a platform data directory against the build's install
 * directory, and the socket request carries the secret read from that file. Literal text is kept
 * in encoded tables, each with its own key and cycling masks, and decoded on first load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fleet.OpenUrlRequest
import com.jetbrains.toolbox.fleet.ProcData
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

// Strings of this file are stored in encoded, length-prefixed segments and decoded on first use.
private val strings: Array<String> = run {
  // Has 13 slots; the two unpack calls fill them in order, and the second continues at the count
  // left by the first.
  val result = arrayOfNulls<String>(13)
  var count = 0
  // position starts at -1, so the increment at the loop head lands on 0 for the first segment and
  // later skips the length char after each segment. For example, a first length of 3 reads chars
  // 0..2, the char at 3 gives the next length, and reading resumes at 4.
  fun unpack(data: String, firstLength: Int, key: Int) {
    var position = -1
    var length = firstLength
    while (true) {
      position++
      result[count++] = decodeString(key, toKeyedChars(data.substring(position, position + length)))
      position += length
      if (position >= data.length) break
      length = data[position].code
    }
  }
  unpack("", 3, 7)
  unpack("", 16, 44)
  @Suppress("UNCHECKED_CAST")
  result as Array<String>
}

private val FLEET_PAGE = strings[12]

/**
 * Builds a per-user directory path for the current OS from the home directory property and
 * environment variables; inside this top-level function, strings is the 13-entry top-level table.
 */
private fun platformPath(macDir: String, winVar: String, winSub: String, xdgVar: String, xdgDfl: String, xdgSub: String): String {
  val home = System.getProperty(strings[1])
  return when {
    OS.isMac() -> home + strings[4] + macDir + strings[8]
    // On Windows the named variable is used when it is set and non-empty. Otherwise a path under
    // home is used, whose middle segment depends on whether winVar starts with a fixed prefix.
    // winSub is appended only when it is non-empty.
    OS.isWindows() -> (System.getenv(winVar).let { if (it != null && it.isNotEmpty()) it else home + strings[3] + (if (winVar.startsWith(strings[7])) strings[10] else strings[5]) } + strings[6])
      .let { if (winSub.isNotEmpty()) it + "" + winSub else it }
    // Linux follows the same pattern with the xdgVar variable and the xdgDfl default under home;
    // on any other OS, error throws IllegalStateException.
    OS.isLinux() -> (System.getenv(xdgVar).let { if (it != null && it.isNotEmpty()) it else home + "" + xdgDfl } + strings[11])
      .let { if (xdgSub.isNotEmpty()) it + "" + xdgSub else it }
    else -> error(strings[9])
  }
}

private fun toKeyedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Only one-char inputs get this extra XOR before decodeString runs.
    chars[0] = (chars[0].code xor 0x28).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The mask cycles with the index modulo 7, so index 9 uses the mask for 2, which is 7 here.
    val mask = when (index % 7) {
      0 -> 5
      1 -> 115
      2 -> 7
      3 -> 26
      4 -> 83
      5 -> 23
      else -> 40
    }
    // XOR with the same key and mask is its own inverse, so one routine serves for both
    // directions.
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  // intern returns the pooled instance, so equal decoded strings share one object.
  return String(chars).intern()
}

/**
 * Inside this class, strings resolves to the 33-entry companion table, which shadows the top-level
 * one.
 */
class FleetProtocolHandler(
    private val locals: LocalApplications,
    private val remote: RemoteApplications,
    private val pendingActions: ApplicationPendingActions,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState,
    private val fleetManager: FleetManager,
    private val applicationManager: ApplicationManager,
    private val osIntegrationManager: OSIntegrationManager

) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        return uri.host == strings[30]
    }

    /**
     * A link without the version query parameter is ignored.
     */
    override suspend fun handle(uri: URI) {
        val parsed = uri.parseQuery()
        val version = parsed[strings[14]] ?: return
        // Detection must finish first so that findRequiredBuild sees builds already on disk.
        locals.awaitInitialDetection()
        // When the build is missing locally, a list refresh is scheduled. If that version is
        // already being installed, the window is shown and this call suspends until the pending
        // action finishes, so a second install is not started.
        if (fleetManager.findRequiredBuild(version) == null) {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.INSTALL_VIA_LINK)
            fleetManager.getInstalling(version)?.let {
                uiGlobalState.showWindow()
                pendingActions.isUnderProgress(it)?.awaitFinish()
            }
        }
        (fleetManager.findRequiredBuild(version) ?: tryInstall(version))?.let {
            // The lookup above is repeated because the wait may have installed the build;
            // tryInstall runs only when it is still missing.
            startFleetIfRequired(it, uri)
        }
    }

    /**
     * Returns the installed build, or null after telling the user why nothing could be installed.
     */
    private suspend fun tryInstall(version: String): LocalFeedItem? {
        // Waits for the first remote feed so that getRemote can see the available versions.
        remote.awaitFirstFeedUpdate()
        Logger.info(strings[11] + version + strings[22])
        if (fleetManager.getRemote(version) == null) {
            // When no build of any kind is known, a fixed page is opened instead of showing an
            // error message.
            if (!fleetManager.isAnyBuildExists()) {
                osIntegrationManager.openUrl(strings[17])
                Logger.info(strings[7] + version)
                return null
            }
            if (fleetManager.isAnyLocalBuildExists()) {
                Logger.info(strings[16])
            }
            if (fleetManager.isAnyRemoteBuildExists()) {
                Logger.info(strings[31])
            }
            notifications.showErrorMessage(i18n.tr(strings[1], version))
            return null
        }
        uiGlobalState.showWindow()
        // removeOldBuilds is given the version just installed, and the result is looked up again
        // rather than taken from install.
        fleetManager.install(version)
        fleetManager.removeOldBuilds(version)
        return fleetManager.findRequiredBuild(version)
    }

    /**
     * Forwards the link to a running instance when one is found; otherwise it starts a new process
     * with the link as its single argument.
     */
    private suspend fun startFleetIfRequired(existing: LocalFeedItem, uri: URI) {
        val running = getRunning(existing)
        var shouldStartNewFleet = running == null
        if (running != null)
            // runInterruptible moves the blocking socket work to the IO dispatcher and lets
            // coroutine cancellation interrupt it.
            runInterruptible(Dispatchers.IO) {
                try {
                    Socket(OpenUrlStrings.strings[3], running.port).use {
                        val outputStream = it.getOutputStream()
                        // The request pairs the link with the secret read from the process file.
                        val openUrlRequest = OpenUrlRequest(uri.toString(), running.secret)
                        val requestJson = Json.encodeToString(openUrlRequest)
                        Logger.info(OpenUrlStrings.strings[1] + uri + OpenUrlStrings.strings[4] + it)
                        outputStream.write(requestJson.toByteArray(Charset.defaultCharset()))
                        outputStream.flush()
                    }
                } catch (e: Throwable) {
                    // Any failure, from connecting through writing, is logged and turns into
                    // starting a new instance.
                    Logger.info(e) {
                        MessageStrings.message
                    }
                    shouldStartNewFleet = true
                }

            }
        if (shouldStartNewFleet) {
            locals.run(existing).start(listOf(uri.toString()))
        }
    }

    /**
     * Returns the data of the first live process whose PID has a file in the data directory and
     * whose command line contains this build's install directory, or null if there is none.
     */
    private fun getRunning(existing: LocalFeedItem): ProcData? {
        val platformDependentPath =
            platformPath(
                strings[12],
                strings[21],
                "",
                strings[15],
                strings[3],
                ""
            )

        val dataPathFile = File(platformDependentPath, strings[24])
        // list() gives null when the directory is missing or unreadable; this becomes an empty
        // set, so no process matches.
        val list = dataPathFile.list()?.toSet() ?: emptySet()
        return ProcessHandle.allProcesses().filter { list.contains(it.pid().toString()) }.filter {
            // A process whose command is unavailable gets an empty string and so never matches.
            val commandLine = it.info().command().orElse("")
            Logger.info(strings[0] + commandLine + strings[29] + existing.installDir + "")
            commandLine.contains(existing.installDir)
        }.findFirst().map {
            // The file named after the PID holds JSON, which is decoded into ProcData.
            val procData = File(dataPathFile, "${it.pid()}").readText()
            jsonx.decodeFromString(ProcData.serializer(), procData)
        }.orElse(null).also {
            Logger.info(strings[18] + it + "")
        }
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        /**
         * Fills 33 slots from two blocks; the second block starts at the index returned by the
         * first.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(33)
            val count = decodeBlock("", 26, 123, table, 0)
            decodeBlock("", 38, 46, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // A block holds encoded strings back to back; after each one a char gives the length of the next.
        private fun decodeBlock(source: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // A segment's length comes from the char before it. For example, a first length of
                // 26 reads chars 0..25, the char at 26 gives the next length, and reading resumes
                // at 27.
                target[count++] = decodeString(key, decodeChars(source.substring(index, index + length)))
                index += length
                if (index >= source.length) {
                    return count
                }
                length = source[index].code
                index++
            }
        }

        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                // Applies the same single-char adjustment as the top-level helper, but with its
                // own constant.
                chars[0] = (chars[0].code xor 124).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val char = chars[index]
                // Each char is XORed with the block key and a mask chosen by the index modulo 7,
                // so index 7 reuses the mask of index 0.
                chars[index] = (key xor char.code xor when (index % 7) {
                    0 -> 76
                    1 -> 41
                    2 -> 30
                    3 -> 75
                    4 -> 92
                    5 -> 32
                    else -> 124
                }).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Holds one log message, decoded when the object is first accessed, which happens only when
     * forwarding fails.
     */
    private object MessageStrings {
        val message: String =
            decodeString(
                39,
                decodeChars("")
            )

        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 52).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val char = chars[index]
                chars[index] = (key xor char.code xor when (index % 7) {
                    0 -> 90
                    1 -> 108
                    2 -> 10
                    3 -> 67
                    4 -> 14
                    5 -> 16
                    else -> 52
                }).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Holds the six strings used while forwarding a link, including the host the socket connects
     * to; they are decoded on first access.
     */
    private object OpenUrlStrings {
        val strings: Array<String> = decodeTable()

        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(6)
            val count = decodeBlock("", 16, 90, table, 0)
            decodeBlock("", 14, 83, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // A block holds encoded strings back to back; after each one a char gives the length of the next.
        private fun decodeBlock(source: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = decodeString(key, decodeChars(source.substring(index, index + length)))
                index += length
                if (index >= source.length) {
                    return count
                }
                length = source[index].code
                index++
            }
        }

        fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 33).toChar()
            }
            return chars
        }

        fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val char = chars[index]
                chars[index] = (key xor char.code xor when (index % 7) {
                    0 -> 53
                    1 -> 111
                    2 -> 89
                    3 -> 38
                    4 -> 89
                    5 -> 17
                    else -> 33
                }).toChar()
            }
            return String(chars).intern()
        }
    }

}
