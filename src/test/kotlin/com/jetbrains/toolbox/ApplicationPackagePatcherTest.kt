/*
 * Checks that ApplicationPackagePatcher carries symbolic links and executable bits into the target
 * directory when it applies a zip patch from build 1 to build 2. The test first sets up a base
 * install on disk with an executable file and a relative link. It then writes a patch whose zip
 * entries carry Unix modes and runs execute() once. Last, it inspects the target directory. Each
 * test works in its own temporary directory, which tearDown removes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ApplicationPackagePatcherTest {
    private val dir: File = Files.createTempDirectory("patcher").toFile()

    @AfterEach
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun `the patched build keeps the links and executable bits of the base build and of the patch`() {
        val base = File(dir, "1").apply { mkdirs() }
        File(base, "bin").mkdirs()
        File(base, "bin/run").writeText("1")
        Files.setPosixFilePermissions(File(base, "bin/run").toPath(), PosixFilePermissions.fromString("rwxr-xr-x"))
        // The link target is relative, so the readSymbolicLink check at the end only passes if the
        // link itself reaches the target rather than the file it points to.
        Files.createSymbolicLink(File(base, "run").toPath(), Path.of("bin/run"))
        val patch = File(dir, "1-2.zip")
        ZipArchiveOutputStream(patch).use { zip ->
            for ((name, mode, content) in listOf(Triple("bin/tool", "100755".toInt(8), "2"), Triple("tool", "120777".toInt(8), "bin/tool"))) {
                // unixMode holds both the file type and the permissions: octal 100755 is a regular
                // file with rwxr-xr-x, and 120777 marks a symbolic link, whose entry content
                // (bin/tool) becomes the link target.
                zip.putArchiveEntry(ZipArchiveEntry(name).apply { unixMode = mode })
                zip.write(content.toByteArray())
                zip.closeArchiveEntry()
            }
        }
        // The local item's install directory is the base build, which is the from-build of the
        // only patch below.
        val item = LocalFeedItem(RemoteFeedItem(applicationType = "IDEA", build = "1"), base.path, base,
            LocalChannel(false, dir, "IDEA", "ch", false))
        val target = File(dir, "2")

        // target is not created beforehand, so every file checked below can only come from
        // execute().
        ApplicationPackagePatcher(item, listOf(RemotePatchItem("IDEA", "1", "2") to patch), target, emptyList()).execute()

        assertEquals(Path.of("bin/run"), Files.readSymbolicLink(File(target, "run").toPath()))
        assertTrue(File(target, "bin/run").canExecute())
        assertEquals(Path.of("bin/tool"), Files.readSymbolicLink(File(target, "tool").toPath()))
        // The exact permission string shows that the mode of the zip entry was applied as a whole,
        // not merely that the file became executable.
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(target, "bin/tool").toPath())))
    }
}
