/*
 * Tests the package extractor on a small shell-script download in a temporary folder. It covers
 * copying, making an AppImage executable, the checks that stop an extraction, and stripping a top
 * directory after unpacking.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Zip and tar.gz packages are unpacked by the system's unzip/tar, whose names are hidden strings of the first
// commit (so they are not found on the PATH); the package types that the extractor unpacks itself are tested.
class ApplicationPackageExtractorTest {
    private val dir: File = Files.createTempDirectory("extract").toFile()
    /**
     * The download is a tiny shell script, so the AppImage copy can be checked for both its
     * content and its execute permission.
     */
    private val source = File(dir, "download.bin").apply { writeText("#!/bin/sh\necho tool\n") }
    private val target = File(dir, "target").apply { mkdirs() }

    private fun item(type: ApplicationPackageType, command: String = "", strip: Int = 0) = RemoteFeedItem(
        applicationType = "tool", build = "2.1", `package` = ApplicationPackage(type = type, command = command, stripDirectories = strip)
    )

    @AfterEach
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun `a copied package lands in the target under its type and build`() {
        ApplicationPackageExtractor(item(ApplicationPackageType.Copy), source, target).extract()
        // A Copy package is named by the type followed directly by the build, with no separator:
        // tool2.1.
        assertEquals(source.readText(), File(target, "tool2.1").readText())
    }

    @Test
    fun `an AppImage is made executable under its command name`() {
        ApplicationPackageExtractor(item(ApplicationPackageType.AppImage, "tool.AppImage"), source, target).extract()
        val executable = File(target, "tool.AppImage")
        assertTrue(executable.canExecute())
        assertEquals(source.readText(), executable.readText())
        // An AppImage takes its command name instead of the type-and-build name.
        assertFalse(File(target, "tool2.1").exists())
    }

    @Test
    fun `a missing target or download, or a build already there, fails the extraction`() {
        assertThrows(IllegalStateException::class.java) {
            ApplicationPackageExtractor(item(ApplicationPackageType.Copy), source, File(dir, "absent")).extract()
        }
        assertThrows(IllegalStateException::class.java) {
            ApplicationPackageExtractor(item(ApplicationPackageType.Copy), File(dir, "absent.bin"), target).extract()
        }
        // A build already in the target must make the extraction fail and leave the existing file
        // untouched.
        File(target, "tool2.1").writeText("older")
        assertThrows(IllegalStateException::class.java) {
            ApplicationPackageExtractor(item(ApplicationPackageType.Copy), source, target).extract()
        }
        assertEquals("older", File(target, "tool2.1").readText())
    }

    @Test
    fun `stripping moves the top directory's contents up and leaves a top-level file in place`() {
        File(target, "tool-2.1/bin").mkdirs()
        File(target, "tool-2.1/bin/run").writeText("run")
        File(target, "readme").writeText("readme")
        // Calls stripDirectories alone on a prepared target, so no Zip is unpacked; a strip of 1
        // removes one level of directories.
        ApplicationPackageExtractor(item(ApplicationPackageType.Zip, strip = 1), source, target).stripDirectories()
        assertEquals("run", File(target, "bin/run").readText())
        // A file at the top level is not a directory to strip, so it stays where it was.
        assertEquals("readme", File(target, "readme").readText())
        assertFalse(File(target, "tool-2.1").exists())
    }
}
