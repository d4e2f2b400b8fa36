/*
 * Tests KeychainImpl over the backend that selectBackend picks for a temporary data directory.
 * Secrets are kept per name and service and survive into a new KeychainImpl on the same directory,
 * and a broken store reads as no secret. Each test gets a fresh directory, which is deleted
 * afterwards.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.Keychain
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class KeychainImplTest {
    private val dataDir: File = Files.createTempDirectory("keychain").toFile()

    @AfterEach
    fun tearDown() {
        dataDir.deleteRecursively()
    }

    @Test
    fun `a secret is kept per service, outlives the keychain object, and an empty value removes it`() {
        val keychain = KeychainImpl(selectBackend(dataDir))
        keychain.writeToKeychain("token", "secret-1")
        keychain.writeToKeychain("token", "secret-2", "space")

        val reopened = KeychainImpl(selectBackend(dataDir))
        assertEquals("secret-1", reopened.fetchFromKeychain("token"))
        assertEquals("secret-2", reopened.fetchFromKeychain("token", "space"))
        assertNull(reopened.fetchFromKeychain("other"))

        // A reset through one object is seen by the other, and only the default service's entry
        // goes; the same name under "space" stays.
        reopened.resetInKeychain("token", Keychain.DEFAULT_SERVICE_NAME)
        assertNull(keychain.fetchFromKeychain("token"))
        assertEquals("secret-2", keychain.fetchFromKeychain("token", "space"))
    }

    @Test
    fun `a keychain that cannot be read gives no secret instead of failing`() {
        val keychain = KeychainImpl(selectBackend(dataDir))
        keychain.writeToKeychain("token", "secret")
        // The store must be the directory's only file; overwriting it with non-JSON makes it
        // unreadable.
        dataDir.listFiles()!!.single().writeText("not json")

        assertNull(keychain.fetchFromKeychain("token"))
        keychain.writeToKeychain("token", "again")
    }
}
