/*
 * Checks that ApplicationPackagePatchesGraph.select returns null whenever no usable patch chain
 * leads from an installed build to the requested one. The helpers build three things. The first is
 * a local install backed by a real directory, optionally marked as detected through its
 * LocalChannel. The second is a patch with a size and a url, and the third is a remote feed item
 * of a given application type. Each case builds a graph from installed items and patches, then
 * asks it for one target.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

// A chain that the graph finds is handed back as an InstallPatchSequence, whose string table is empty: that class
// fails when first used, so choosing a chain cannot be shown. The graph's refusals happen before it is built:
// a chain is never made from a patch that can't be used or from a build that this program did not install.
class ApplicationPackagePatchesGraphTest {
    private val dir: File = Files.createTempDirectory("patches").toFile()

    @AfterEach
    fun tearDown() {
        dir.deleteRecursively()
    }

    private fun local(build: String, detected: Boolean = false): LocalFeedItem {
        // The install directory exists after mkdirs; the last case deletes it again to show that
        // an install without files is refused.
        val install = File(dir, build).apply { mkdirs() }
        return LocalFeedItem(RemoteFeedItem(applicationType = "IDEA", build = build), install.path, install,
            LocalChannel(detected, dir, "IDEA", "ch-$build", false))
    }

    /**
     * The defaults give a usable patch, with a positive size and a non-empty url; the cases spoil
     * one of the two to make a patch unusable.
     */
    private fun patch(from: String, to: String, size: Long = 10, url: String = "http://localhost/$from-$to") =
        RemotePatchItem("IDEA", from, to, url, size)

    private fun remote(build: String, type: String = "IDEA") = RemoteFeedItem(applicationType = type, build = build, `package` = ApplicationPackage(size = 1000))

    @Test
    fun `no chain is chosen without a usable base build and usable patches reaching the target`() {
        val installed = local("1")
        // the patches lead elsewhere, or can't be used (no size, no url)
        val graph = ApplicationPackagePatchesGraph(listOf(installed),
            listOf(patch("1", "2"), patch("2", "4"), patch("1", "3", size = 0), patch("2", "3", url = "")))
        // Build 3 is reachable only through the size-0 patch from 1 or the url-less patch from 2,
        // so neither route counts, while the usable chain 1→2→4 passes it by.
        assertNull(graph.select(remote("3")))
        // Usable IDEA patches from 1 to 2 exist, but the requested item is of another application
        // type, so they don't apply.
        assertNull(graph.select(remote("2", type = "WebStorm")))
        // a detected build is no base for patches
        assertNull(ApplicationPackagePatchesGraph(listOf(local("5", detected = true)), listOf(patch("5", "6"))).select(remote("6")))
        // nor an installed build whose files are gone
        val gone = local("7").also { File(it.installDir).deleteRecursively() }
        assertNull(ApplicationPackagePatchesGraph(listOf(gone), listOf(patch("7", "8"))).select(remote("8")))
    }
}
