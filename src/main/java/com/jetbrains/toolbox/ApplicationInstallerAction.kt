/*
 * Installs one remote feed item into a directory, either by applying downloaded patches or by
 * downloading and extracting the full package, and records the result in a marker file. start runs
 * doFetchAndInstall inside a download session, then writes the serialized item to the marker file,
 * which the next doFetchAndInstall reads to decide whether the install can be skipped. Downloads
 * go through downloadItem, which names files with uniqueDownloadFilename and checks signatures.
 * Failures in the private steps go through errorResult, which never returns normally, and
 * doFetchAndInstall turns them into InstallResult values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Keeps the text after the last slash and cuts off from the last question mark, so
 * "a/b/tool.tar.gz?t=1" gives "tool.tar.gz"; a value without a slash is taken whole.
 */
fun filenameFromUrl(url: String): String {
    return url.substringAfterLast('/').let {
        if (it.contains('?')) it.substringBeforeLast('?') else it
    }.replace("".toRegex(), "")
}

/**
 * Orchestrates the installation of one [RemoteFeedItem] into a target directory.
 *
 * A single [start] call decides between three paths:
 *  1. **Already here** — the item is already installed, nothing to do.
 *  2. **Patch update** — an [InstallPatchSequence] exists, download the patches and apply them
 *     with [ApplicationPackagePatcher].
 *  3. **Full install** — download the complete artifact and extract it.
 *
 * Failures of the install steps are translated into an [InstallResult] with a non-[InstallOutcome.SUCCEEDED]
 * status.
 */
class ApplicationInstallerAction(
    private val item: RemoteFeedItem,
    private val patch: InstallPatchSequence?,
    private val targetDirectory: File,
    private val targetMarkerFile: File,
    private val progress: ActionProgress,
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val activationHandlers: List<ApplicationHandler> = listOf()
) {
    /**
     * Holds the message table that the members below read by index for log and error texts; it is
     * filled once, when the class is initialized.
     */
    companion object {
        private val stringTable: Array<String>

        init {
            // Obfuscated string table: two packed blocks, each entry prefixed by its length,
            // decoded with decodeString.
            val arraysize = 54
            // Both blocks write through the shared stringOrdinal, so the second block continues at
            // the slot where the first stopped.
            val stringArray: Array<String?> = arrayOfNulls(arraysize)

            var stringOrdinal = 0
            var components = ""
            var componentsLength = components.length
            // Holds the length of the entry about to be read; the first length is given here, and
            // each later one is the char code found right after the previous entry.
            var terminator = '!'.code
            var lastStart = -1

            // first block
            while (true) {
                // Steps over the length character, or from -1 to 0 before the first entry.
                lastStart++
                val encodedComponent = xorChars(components.substring(lastStart, lastStart + terminator))
                stringArray[stringOrdinal++] = decodeString(21, encodedComponent)
                lastStart += terminator
                if (lastStart >= componentsLength) {
                    break
                }
                // lastStart now points at the character after the entry just read, whose code is
                // the next entry's length.
                terminator = components[lastStart].code
            }

            // second block
            components = ""
            componentsLength = components.length
            // The second block starts with its own first length and passes a different ordinal to
            // decodeString.
            terminator = 22
            lastStart = -1

            while (true) {
                lastStart++
                val encodedComponent = xorChars(components.substring(lastStart, lastStart + terminator))
                stringArray[stringOrdinal++] = decodeString(82, encodedComponent)
                lastStart += terminator
                if (lastStart >= componentsLength) {
                    break
                }
                terminator = components[lastStart].code
            }

            @Suppress("UNCHECKED_CAST")
            stringTable = stringArray as Array<String>
        }

        /**
         * Only a one-character array is changed, its single character XORed with 0x13; longer
         * input comes back unchanged.
         */
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                val first: Char = chars[0]
                val key = 0x13
                val cipheredChar = (first.code xor key).toChar()
                chars[0] = cipheredChar
            }

            return chars
        }

        /**
         * XORs each character with the ordinal combined with one of seven masks picked by position
         * modulo 7, so index 8 uses the mask for 1, which is 37; the result is interned, so equal
         * texts share one instance.
         */
        private fun decodeString(ordinal: Int, chars: CharArray): String {
            var index = 0
            val count = chars.size
            var offset: Int

            while (index < count) {
                offset = chars[index].code

                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 37
                    2 -> 105
                    3 -> 78
                    4 -> 83
                    5 -> 58
                    else -> 19
                }

                // Each character is XORed with the key and a position-dependent mask.
                val decoded = offset xor (ordinal xor mask)
                chars[index++] = decoded.toChar()
            }

            val string = String(chars)
            val intern = string.intern()
            return intern
        }
    }

    /**
     * Only FAILED returns early, so ALREADY_HERE and SUCCEEDED both lead to the marker file being
     * rewritten.
     */
    suspend fun start(): InstallResult {
        var installResult = withContext(downloadManager.createSession()) {
            doFetchAndInstall()
        }

        if (installResult.details == InstallOutcome.FAILED) {
            return installResult
        }

        // A failed write keeps the install and patch outcomes but replaces the message with the
        // marker path and the error text.
        try {
            // write to the disk the installation information of the item
            targetMarkerFile.writeText(
                SelfSettings.diskWriter.encodeToString(RemoteFeedItem.serializer(), item)
            )
        } catch (ex: Throwable) {
            return InstallResult(
                installResult.details,
                stringTable[53] + targetMarkerFile + stringTable[29] + ex.message,
                installResult.patchDetails
            )
        }

        Logger.info(
            stringTable[37] + item.applicationType + " " + item.build + stringTable[43] + targetDirectory + ""
        )
        return installResult
    }

    suspend fun doFetchAndInstall(): InstallResult {
        // check if the application is already installed
        if (targetMarkerFile.exists()) {

            // we should deserialize the information in the file
            var savedRemote: RemoteFeedItem? = try {
                // A marker that cannot be read or parsed is logged and treated as absent, which
                // leads to a clean reinstall.
                jsonx.decodeFromString(
                    RemoteFeedItem.serializer(),
                    targetMarkerFile.readText()
                )
            } catch (e: Throwable) {
                Logger.warn(e, stringTable[26] + targetMarkerFile)
                null
            }

            // is it not null and has the same ID?
            if (savedRemote != null && savedRemote.isEqualByID(item)) {

                // check the signatures, if they are wrong, reinstall it
                val verified =
                    ApplicationPackageVerifier.isSameBySignature(savedRemote, item)

                // the signature checks out, now verify if there are no patches
                // if there are patches, then prepare/remove the existing application
                // and patch it up to the latest version
                if (verified) {
                    Logger.info(stringTable[8])
                    return InstallResult(InstallOutcome.ALREADY_HERE)
                } else {
                    if (patch == null || patch.patches.isEmpty()) {
                        Logger.warn(stringTable[51])
                        return InstallResult(InstallOutcome.ALREADY_HERE)
                    }

                    Logger.error(stringTable[23] + targetDirectory)
                }
            }
        }

        // directory cleanup
        try {
            // Deletes and recreates the target, so any earlier content is gone before patching or
            // a full install begins.
            prepareTargetDirectory()
        } catch (e: Throwable) {
            Logger.warn(stringTable[40] + e.message)
            return InstallResult(
                InstallOutcome.FAILED,
                stringTable[16] + e.message
            )
        }

        // Stays NO_PATCHES when there is no patch sequence, and is reported that way in the final
        // result.
        var patchOutcome = PatchOutcome.NO_PATCHES
        if (patch != null) {
            // An exception here, including a cancel raised through errorResult, ends the install
            // as FAILED with a FAILED_DOWNLOAD patch outcome.
            try {
                patchOutcome = patchInstall(patch)
            } catch (e: Throwable) {
                Logger.error(stringTable[31] + e.message + " " + patch)
                return InstallResult(
                    InstallOutcome.FAILED,
                    e.message ?: stringTable[10],
                    PatchOutcome.FAILED_DOWNLOAD
                )
            }

            // A successful patch ends the install; after FAILED_DOWNLOAD or FAILED the target is
            // cleared again and the full install below runs, and the patch outcome is still passed
            // on in its result.
            if (patchOutcome == PatchOutcome.SUCCEEDED) {
                return InstallResult(InstallOutcome.SUCCEEDED, "", patchOutcome)
            } else {
                val affix =
                    if (patchOutcome == PatchOutcome.FAILED_DOWNLOAD) stringTable[38] else stringTable[20]

                Logger.error(stringTable[5] + affix + stringTable[17])
                try {
                    prepareTargetDirectory()
                } catch (e: Throwable) {
                    Logger.warn(stringTable[16] + e.message)
                    return InstallResult(
                        InstallOutcome.FAILED,
                        stringTable[16] + e.message
                    )
                }
            }
        }

        // A full-install failure carries the patch outcome, so the caller can see both a failed
        // patch and the failed fallback.
        try {
            fullInstall()
        } catch (e: Throwable) {
            return InstallResult(
                InstallOutcome.FAILED,
                e.message ?: stringTable[36],
                patchOutcome
            )
        }

        return InstallResult(InstallOutcome.SUCCEEDED, "", patchOutcome)
    }

    /**
     * Progress goes through two phases: a sized bar over downloadSize for the download, then an
     * indeterminate phase for extraction.
     */
    private suspend fun fullInstall() {
        progress.reset(
            ActionProgress.ProgressType.NORMAL, item.downloadSize, i18n.tr(stringTable[44])
        )

        // Assigned inside the try; because errorResult never returns normally, the compiler
        // accepts its use after the catch.
        var downloadPackage: File

        try {
            downloadPackage = downloadItem(item, progress)
        } catch (e: Throwable) {
            Logger.warn(e, stringTable[50] + e.message)
            errorResult(stringTable[2] + e.message, e)
        }

        progress.reset(
            ActionProgress.ProgressType.INDETERMINATE, 1, i18n.tr(stringTable[28]), false
        )

        try {
            ApplicationPackageExtractor(item, downloadPackage, targetDirectory).extract()
        } catch (e: Throwable) {
            Logger.warn(e, stringTable[39] + e.message)
            errorResult(stringTable[46] + e.message, e)
        }

        Logger.info(
            stringTable[24] + item.applicationType + " " + item.build + stringTable[9] + targetDirectory + ""
        )
    }

    /**
     * The name joins the first nine characters of the first checksum (the range 0..8 is inclusive)
     * with the URL's file name, so checksum "abcdef0123…" and ".../tool.zip" give
     * "abcdef012tool.zip". With no checksums the null prefix turns into "null", and a checksum
     * shorter than nine characters makes substring throw.
     */
    private fun uniqueDownloadFilename(item: DownloadableItem): File {
        return downloadManager.downloadDirectory.div(
            item.checksums.firstOrNull()?.value?.substring(0..8) + "" + filenameFromUrl(
                item.downloadUrl
            )
        )
    }

    /**
     * All patch sizes are summed into one progress total, so sizes 10 and 30 give a bar of 40.
     * Patches are downloaded in order, and the first failed download returns FAILED_DOWNLOAD
     * without trying the rest. Only after every download succeeds are they applied together; a
     * patcher error yields FAILED.
     */
    private suspend fun patchInstall(patches: InstallPatchSequence): PatchOutcome {
        var downloadPackages = ArrayList<Pair<RemotePatchItem, File>>()

        var totalSize: Long = 0

        for (p: RemotePatchItem in patches.patches) {
            totalSize += p.size
        }

        progress.reset(
            ActionProgress.ProgressType.NORMAL,
            totalSize,
            i18n.tr(stringTable[22])
        )

        for (p: RemotePatchItem in patches.patches) {
            // Checked before each download; the errorResult raised here is caught in
            // doFetchAndInstall.
            if (progress.state.value.isCanceled) {
                errorResult(stringTable[45])
            }

            Logger.debug(stringTable[33] + p)
            var patchFile: File

            try {
                patchFile = downloadItem(p, progress)
            } catch (e: Throwable) {
                Logger.warn(e, stringTable[48] + p + stringTable[21] + e.message)
                return PatchOutcome.FAILED_DOWNLOAD
            }

            // Each patch stays paired with its file, in feed order, for the patcher.
            downloadPackages.add(p to patchFile)
        }

        Logger.info(stringTable[13])

        progress.reset(
            ActionProgress.ProgressType.INDETERMINATE,
            1,
            i18n.tr(stringTable[35]),
            false
        )

        try {
            ApplicationPackagePatcher(
                patches.baseItem,
                downloadPackages,
                targetDirectory,
                activationHandlers
            ).execute()
        } catch (e: Throwable) {
            Logger.error(e, stringTable[6] + e.message)
            return PatchOutcome.FAILED
        }

        return PatchOutcome.SUCCEEDED
    }

    /**
     * Existence is checked instead of the mkdirs result, since mkdirs also returns false for a
     * directory that is already there; both a failed removal and a missing directory end in
     * errorResult.
     */
    private fun prepareTargetDirectory() {
        var target = targetDirectory

        try {
            removeDirectoryRecursive(target)
        } catch (e: Throwable) {
            Logger.info(
                e, stringTable[34] + target + " " + e.message
            )
            errorResult(stringTable[0] + target, e)
        }

        target.mkdirs()

        if (!target.exists()) {
            Logger.info(
                stringTable[7] + target
            )
            errorResult(stringTable[49] + target)
        }
    }

    /**
     * The auth header is added only when the item needs one, and the target file name comes from
     * uniqueDownloadFilename, so the same item maps to the same file each time.
     */
    private suspend fun downloadItem(
        downloadableItem: DownloadableItem, myProgress: ActionProgress
    ): File {
        val downloadUrl = downloadableItem.downloadUrl
        Logger.info(
            stringTable[12] + downloadableItem
        )

        var downloadAuthHeader = downloadableItem.getAuthHeaderIfRequired(accountManager)
        var downloadFile = uniqueDownloadFilename(downloadableItem)

        // the download either worked or not
        var downloadResult: DownloadResult = downloadManager.fileDownloader.getFile(
            downloadUrl,
            downloadFile,
            downloadableItem.downloadSize,
            myProgress,
            downloadAuthHeader
        )

        if (downloadResult is DownloadResult.Downloaded) {
            try {
                // The cast is inside the try, so an item that is not a RemoteSignatureItem is
                // handled like a bad signature: the file is deleted and errorResult is raised.
                ApplicationPackageVerifier.verify(downloadableItem as RemoteSignatureItem, downloadFile)
            } catch (e: Throwable) {
                downloadFile.delete()
                errorResult(stringTable[42] + e.message, e)
            }

            return downloadFile
        }

        // A cancel takes precedence over the download result, so a canceled download reports the
        // cancel message and not the download error.
        if (myProgress.state.value.isCanceled) {
            errorResult(stringTable[30])
        }

        // A Failed result carries its own error text; any other non-downloaded result gets the
        // generic message from the table.
        val errMsg: String =
            if (downloadResult is DownloadResult.Failed) downloadResult.error else stringTable[18]
        errorResult(errMsg)
    }
}
