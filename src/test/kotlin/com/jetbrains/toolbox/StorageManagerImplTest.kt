/*
 * Tests that StorageManagerImpl persists its state to a JSON file, with a second manager on the
 * same temporary file standing for the program's next run. Writes reach the disk after the setter
 * returns, so the tests wait for the file before reading it. tearDown cancels every opened manager
 * and deletes the directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// StorageManagerImpl as createToolboxServices makes it: a JSON file under the program's data, read-only when the
// program runs as installer or system integration.
class StorageManagerImplTest {
    private val dir: File = Files.createTempDirectory("storage").toFile()
    private val file = File(dir, "state.json")
    private val managers = mutableListOf<StorageManagerImpl>()

    /**
     * Every manager is recorded so tearDown can cancel its coroutine scope before the directory
     * goes.
     */
    private fun open(installMode: Boolean = false) = StorageManagerImpl(file, installMode).also { managers += it }

    @AfterEach
    fun tearDown() {
        managers.forEach { it.cancel() }
        dir.deleteRecursively()
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), until the file exists and its text passes
     * the condition. On timeout it returns quietly and leaves the failure to the asserts that
     * follow.
     */
    private fun awaitFile(condition: (String) -> Boolean) {
        repeat(100) {
            if (file.isFile && condition(file.readText())) return
            Thread.sleep(20)
        }
    }

    @Test
    fun `a change to the storage is kept on disk and read back by the next run`() {
        val first = open()
        first.setLicenseAgreementAccepted("<html>terms</html>")
        val firstRun = first.storage.value.firstRunDate
        assertNotNull(firstRun)
        // Any text containing an empty list is rejected, so the next manager reads a file that
        // already holds the accepted terms.
        awaitFile { "acceptedLicenseAgreements" in it && "[]" !in it }

        val next = open()
        assertTrue(next.isLicenseAgreementAccepted("<html>terms</html>"))
        assertFalse(next.isLicenseAgreementAccepted("<html>other terms</html>"))
        assertEquals(firstRun, next.storage.value.firstRunDate)
    }

    @Test
    fun `the installer writes nothing, and an unreadable file gives an empty storage`() {
        val installer = open(installMode = true)
        installer.setLicenseAgreementAccepted("<html>terms</html>")
        assertEquals(null, installer.storage.value.firstRunDate)
        // A fixed pause gives any background write time to appear, because a file that is never
        // written cannot be polled for.
        Thread.sleep(200)
        assertFalse(file.exists())

        file.writeText("{ not json")
        val next = open()
        assertTrue(next.storage.value.acceptedLicenseAgreements.isEmpty())
        // A run that cannot parse the file still stamps a fresh first-run date.
        assertNotNull(next.storage.value.firstRunDate)
    }
}
