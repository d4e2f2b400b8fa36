/*
 * Keeps one launcher per installed application in a user-configured folder. The launcher is
 * created or replaced when the application is installed, changed or refreshed, and deleted when it
 * is uninstalled. Creation and removal both run under one mutex. A marker file in the item's
 * channel directory records where the current launcher was written, and the mutex keeps two events
 * from reading and rewriting it at once. IntelliJ platform items get a generated shell script;
 * items of one particular application type get a symbolic link to their executable, or a small
 * launcher script on Windows.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

/**
 * Lifecycle callbacks from ApplicationHandler are routed to createShellScript or
 * removeShellScript; the progress arguments are not used.
 */
class OSShellLaunchers(
    private val mySelfSettings: SettingsManagerImpl,
    private val myNameResolver: OSShellLaunchersScriptNameResolver
) :
    ApplicationHandler() {
    override val name: String get() = messages[8]

    /**
     * A coroutine Mutex suspends waiting callers instead of blocking their threads while file work
     * runs inside withLock.
     */
    private var myLock = Mutex()

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createShellScript(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        createShellScript(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {

    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        removeShellScript(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        createShellScript(item)
    }

    /**
     * Any earlier launcher is deleted before the new path is resolved. If the folder or name now
     * resolves to null, the item ends up with neither a launcher nor a marker.
     */
    suspend fun createShellScript(localApplication: LocalFeedItem) = myLock.withLock {
        // Items that are neither on the IntelliJ platform nor of the checked application type are
        // left untouched.
        if (localApplication.feedItem.intelliJPlatform == null &&
            localApplication.feedItem.applicationType != messages[13]
        ) return@withLock

        // First delete the old link
        loadAndRemoveLinkFile(localApplication)

        // Then write the new link and remember its location in a marker file
        val linkFile = resolveLinkFileName(localApplication) ?: return@withLock
        // The marker is written before the launcher itself. Even if generation or linking fails
        // below, the next create or uninstall still finds and deletes whatever is at this path.
        val linkFileMarker = resolveMarkerFile(localApplication)
        linkFileMarker.parentFile.mkdirs()
        linkFileMarker.writeText(linkFile)

        val realLinkFile = File(linkFile)
        realLinkFile.parentFile.mkdirs()

        // Platform items take the script branch and return, so the code after it handles only the
        // non-platform application type.
        if (localApplication.feedItem.intelliJPlatform != null &&
            localApplication.feedItem.applicationType != messages[13]
        ) {
            val executable = try {
                OSShellLaunchersGenerator.generateShellScript(localApplication)
            } catch (e: Throwable) {
                // A generation failure is logged and ends the update with the marker in place but
                // no script written.
                Logger.error(e, messages[4])
                return@withLock
            }

            realLinkFile.writeText(executable, OS.systemCharset)
            // Outside Windows the script becomes readable and executable by everyone but writable
            // only by its owner, since setWritable(true, true) limits write to the owner.
            if (!OS.isWindows()) {
                realLinkFile.setReadable(true, false)
                realLinkFile.setWritable(true, true)
                realLinkFile.setExecutable(true, false)
            }

            Logger.debug(messages[10] + realLinkFile)
            return@withLock
        }
        if (localApplication.feedItem.applicationType != messages[13]) return@withLock
        // Path building and linking run on the IO dispatcher and can be cancelled by thread
        // interruption while the mutex is still held.
        runInterruptible(Dispatchers.IO) {
            // The link target is a fixed per-OS relative path under the application directory. Any
            // other OS throws, and because this sits outside the try, runInterruptible passes the
            // exception out of createShellScript.
            val linkSource = if (OS.isLinux()) {
                Path.of(
                    localApplication.applicationDir.path,
                    LinkMessages.messages[5],
                    LinkMessages.messages[15],
                    LinkMessages.messages[11],
                    LinkMessages.messages[0]
                )
            } else if (OS.isMac()) {
                Path.of(
                    localApplication.applicationDir.path,
                    LinkMessages.messages[4],
                    LinkMessages.messages[7],
                    LinkMessages.messages[13],
                    LinkMessages.messages[10]
                )
            } else if (OS.isWindows()) {
                Path.of(
                    localApplication.applicationDir.path,
                    LinkMessages.messages[7],
                    LinkMessages.messages[13],
                    LinkMessages.messages[1]
                )
            } else throw IllegalStateException(LinkMessages.messages[9])
            try {
                if (OS.isWindows()) {
                    // On Windows a launcher script is written instead of a symbolic link
                    realLinkFile.writeText(
                        (LinkMessages.messages[8] + linkSource + LinkMessages.messages[14]).trimMargin(),
                        OS.systemCharset
                    )
                    Logger.info(
                        LinkMessages.messages[6] + realLinkFile + LinkMessages.messages[2] + linkSource.toString()
                    )
                } else {
                    // createSymbolicLink fails if something already exists at the link path. The
                    // earlier marker-based delete clears only the file the marker named, and any
                    // failure here is logged rather than thrown.
                    Files.createSymbolicLink(realLinkFile.toPath(), linkSource)
                    Logger.info(
                        LinkMessages.messages[12] + realLinkFile + LinkMessages.messages[3] + linkSource.toString()
                    )
                }
            } catch (e: Throwable) {
                Logger.error(e, LinkMessages.messages[16])
            }
        }
    }

    /**
     * The launcher recorded in the marker is deleted first. Resolving the path again then also
     * removes a launcher at the current location whose marker was missing or named another file.
     */
    private suspend fun removeShellScript(localApplication: LocalFeedItem) = myLock.withLock {
        if (localApplication.feedItem.intelliJPlatform == null &&
            localApplication.feedItem.applicationType != messages[14]
        ) return@withLock
        val linkFileMarkerValue = loadAndRemoveLinkFile(localApplication)
        val newLinkFile = resolveLinkFileName(localApplication)
        if (newLinkFile != null) { // Delete the link at the resolved location unless the marker already pointed there
            if (linkFileMarkerValue != newLinkFile) {
                File(newLinkFile).delete()
                Logger.debug(messages[0] + newLinkFile)
            }
        }
    }

    /**
     * Returns null when no shell links folder is set, when the resolver gives no name, or when
     * isAllowedFilename rejects it. Otherwise it joins folder and name, so folder /opt/bin and
     * name idea give /opt/bin/idea where the separator is a slash.
     */
    private fun resolveLinkFileName(localApplication: LocalFeedItem): String? {
        mySelfSettings.getShellLinksFolderOrDefault()
            ?.let { shellLinkFolder ->
                val shellLinkFilename = myNameResolver.resolveItemPath(localApplication)
                if (shellLinkFilename == null) {
                    Logger.debug(messages[12] + localApplication + messages[1])
                    return null
                }
                if (!isAllowedFilename(shellLinkFilename)) {
                    Logger.debug(messages[3] + shellLinkFilename + messages[2])
                    return null
                }
                return "${shellLinkFolder}${File.separator}$shellLinkFilename"
            }
        return null
    }

    /**
     * Deletes the launcher named in the marker and then the marker itself. It returns the path
     * that was read, or the initial empty value when no usable marker existed.
     */
    private fun loadAndRemoveLinkFile(localApplication: LocalFeedItem): String {
        var linkFileMarkerValue = ""
        val linkFileMarker = resolveMarkerFile(localApplication)
        // A marker of 1024 bytes or more is not read as a path, but it is still deleted below.
        if (linkFileMarker.exists() && linkFileMarker.length() < 1024) {
            linkFileMarkerValue = linkFileMarker.readText()
            File(linkFileMarkerValue).delete()

            Logger.debug(messages[5] + linkFileMarkerValue)
        }
        linkFileMarker.delete()
        return linkFileMarkerValue
    }

    /**
     * The marker lives in the channel directory rather than the shell links folder, so the
     * recorded launcher can still be found after that folder setting changes.
     */
    fun resolveMarkerFile(localApplication: LocalFeedItem): File {
        return File(localApplication.channel.channelDirectory, messages[7])
    }

    // Strings used while creating the application shell link
    private object LinkMessages {
        val messages: Array<String>

        init {
            // Both blocks fill one 17-slot array, and the second block starts at the index the
            // first returned.
            val decoded = arrayOfNulls<String>(17)
            val count = decodeBlock("", 5, 98, decoded, 0)
            decodeBlock("", 3, 55, decoded, count)
            @Suppress("UNCHECKED_CAST")
            messages = decoded as Array<String>
        }

        // Each block is a sequence of chunks, every chunk after the first prefixed by its length
        private fun decodeBlock(encoded: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Each chunk after the first takes its length from the character code just before it,
            // and that length character is skipped. The loop stops once the position reaches the
            // end of the text and returns the next free index.
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                target[count++] = decode(key, encoded.substring(position, position + length))
                position += length
                if (position >= encoded.length) return count
                length = encoded[position].code
                position++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A single-character chunk gets one extra XOR with 0x22 before the loop.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x22).toChar()
            for (index in chars.indices) {
                // Each character is XORed with the key combined with a mask chosen by its index
                // modulo 7. For key 98 at index 8 the mask is 44, giving 98 xor 44 = 78.
                val mask = when (index % 7) {
                    0 -> 114
                    1 -> 44
                    2 -> 36
                    3 -> 85
                    4 -> 15
                    5 -> 17
                    else -> 34
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal entries share one instance.
            return String(chars).intern()
        }
    }

    /**
     * Uses the same chunk and mask scheme as LinkMessages, with its own keys and mask table. It
     * fills the table used for the handler's name, type checks and log messages.
     */
    companion object {
        private val messages: Array<String>

        init {
            val decoded = arrayOfNulls<String>(17)
            val count = decodeBlock("", 36, 90, decoded, 0)
            decodeBlock("", 47, 88, decoded, count)
            @Suppress("UNCHECKED_CAST")
            messages = decoded as Array<String>
        }

        // Each block is a sequence of chunks, every chunk after the first prefixed by its length
        private fun decodeBlock(encoded: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                target[count++] = decode(key, encoded.substring(position, position + length))
                position += length
                if (position >= encoded.length) return count
                length = encoded[position].code
                position++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x3b).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 1
                    2 -> 2
                    3 -> 15
                    4 -> 23
                    5 -> 31
                    else -> 59
                }
                // For key 90 at index 9 the mask is 2, so 90 xor 2 = 88 is applied.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
