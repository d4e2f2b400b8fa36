package com.jetbrains.toolbox

// Stand-in: the feed's patches are made for the maker's own updater, whose format is not available
// here. This patcher copies the base build and applies patch archives whose entries are whole files
// (a zip of the files that change). A patch in any other form fails, and the installer then falls
// back to the full package.

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import org.tinylog.kotlin.Logger

class ApplicationPackagePatcher(
    private val baseItem: LocalFeedItem,
    private val patches: List<Pair<RemotePatchItem, File>>,
    private val targetDirectory: File,
    private val activationHandlers: List<ApplicationHandler>,
) {
    fun execute() {
        checkChain()
        val base = File(baseItem.installDir)
        if (!base.isDirectory) throw IOException("The base build $base is missing")
        base.copyRecursively(targetDirectory, overwrite = true)

        val image = object : LiteLocalFeedItem {
            override val feedItem: RemoteFeedItem get() = baseItem.feedItem
            override val applicationDir: File get() = targetDirectory.resolve(baseItem.applicationDir.relativeToOrSelf(base))
        }
        for (handler in activationHandlers) {
            handler.cleanupBaseImageBeforePatch(image)
        }

        for ((patch, file) in patches) {
            Logger.info("Applying the patch ${patch.buildFrom} -> ${patch.buildTo} to $targetDirectory")
            apply(file)
        }
    }

    private fun checkChain() {
        var build = baseItem.build
        for ((patch, _) in patches) {
            if (patch.buildFrom != build) throw IOException("The patch ${patch.buildFrom} -> ${patch.buildTo} does not apply to $build")
            build = patch.buildTo
        }
    }

    private fun apply(patchFile: File) {
        val root = targetDirectory.canonicalFile
        ZipFile(patchFile).use { zip ->
            for (entry in zip.entries()) {
                val target = File(root, entry.name).canonicalFile
                if (!target.path.startsWith(root.path + File.separator)) throw IOException("The patch entry ${entry.name} leaves the target")
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile.mkdirs()
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    companion object {
        /** A build can be patched when this program installed it and its files are there. */
        fun isValidBaseItem(item: LocalFeedItem): Boolean = !item.isDetected && File(item.installDir).isDirectory

        /** A patch can be used when it names both builds and where to download it. */
        fun isValidPatchItem(item: RemotePatchItem): Boolean =
            item.buildFrom.isNotEmpty() && item.buildTo.isNotEmpty() && item.url.isNotEmpty() && item.size > 0
    }
}
