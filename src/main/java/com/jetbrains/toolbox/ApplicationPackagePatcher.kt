/*
 * Produces a new build in a target directory from an installed base build and a chain of patch
 * archives. execute checks that the patches chain on from the base build and copies the base tree.
 * It then lets each activation handler clean up the copy, seen as a feed item, and finally
 * extracts each patch over the copy in order. Later patches therefore overwrite what earlier ones
 * wrote.
 */
package com.jetbrains.toolbox

// Stand-in: the feed's patches are made for the maker's own updater, whose format is not available
// here. This patcher copies the base build and applies patch archives whose entries are whole files
// (a zip of the files that change; links and unix permissions are kept). A patch in any other form
// fails, and the installer then falls back to the full package.

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import org.apache.commons.compress.archivers.zip.ZipFile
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
        // Links stay links and files keep their permissions, as in the base build
        Files.walk(base.toPath()).use { paths ->
            for (path in paths) {
                val target = targetDirectory.toPath().resolve(base.toPath().relativize(path).toString())
                // Paths are resolved relative to the base, so the base root maps to the target
                // directory itself. A directory already there is kept, and Files.walk lists
                // parents before children, so every directory exists before its files arrive.
                if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) continue
                Files.copy(path, target, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING)
            }
        }

        val image = object : LiteLocalFeedItem {
            override val feedItem: RemoteFeedItem get() = baseItem.feedItem
            // The handlers see the copy at the base's application subdirectory, re-rooted under
            // the target.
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
        // For base 100 and patches 100->101 and 101->102, the chain passes. With 100->101 and
        // 102->103, it fails at the second patch.
        var build = baseItem.build
        for ((patch, _) in patches) {
            if (patch.buildFrom != build) throw IOException("The patch ${patch.buildFrom} -> ${patch.buildTo} does not apply to $build")
            build = patch.buildTo
        }
    }

    private fun apply(patchFile: File) {
        val root = targetDirectory.canonicalFile
        ZipFile.builder().setFile(patchFile).get().use { zip ->
            for (entry in zip.entries) {
                val target = File(root, entry.name).toPath().normalize().toFile()
                // An entry whose normalized path is not under the target root, such as one
                // containing ../, aborts the patch with an IOException.
                if (!target.path.startsWith(root.path + File.separator)) throw IOException("The patch entry ${entry.name} leaves the target")
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                // Parent directories are created as needed, since an archive need not list them.
                target.parentFile.mkdirs()
                // An entry replaces a link of the base build rather than writing through it
                Files.deleteIfExists(target.toPath())
                if (entry.isUnixSymlink) {
                    Files.createSymbolicLink(target.toPath(), Path.of(zip.getUnixSymlink(entry)))
                    continue
                }
                // After writing, only the low nine bits of the mode are read. Shifting 256 right
                // by the ordinal runs from owner read (0400) to others execute (0001), so mode
                // 0755 gives rwx to the owner and r-x to group and others.
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                // The entry's unix permissions (the executable bits), where the archive has them
                if (entry.unixMode != 0) Files.getFileAttributeView(target.toPath(), PosixFileAttributeView::class.java)
                    ?.setPermissions(PosixFilePermission.entries.filter { entry.unixMode and (256 shr it.ordinal) != 0 }.toSet())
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
