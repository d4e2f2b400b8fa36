// Stand-in for the maker's keychain library (not available here). The real library picks the OS secret store
// (macOS Keychain, Windows Credential Manager, libsecret or KWallet). This stand-in has a single backend that
// keeps the secrets in a plain JSON file under the app's data folder (readable by the owner only where the file
// system allows it) -- it is NOT a secret store.
package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** A place to keep secrets, addressed by service name and account. */
interface KeychainBackend {
    /** Short name of the backend, as reported in the usage statistics. */
    val name: String

    fun getPassword(service: String, account: String): String?

    fun setPassword(service: String, account: String, password: String)

    fun deletePassword(service: String, account: String)
}

/** Picks the backend for this machine; [dataDir] is the app's data folder. */
fun selectBackend(dataDir: File): KeychainBackend = FileKeychainBackend(File(dataDir, "keychain-stand-in.json"))

private class FileKeychainBackend(private val file: File) : KeychainBackend {
    override val name: String = "file"

    private val serializer = MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer()))
    private val json = Json { prettyPrint = true }

    private fun load(): Map<String, Map<String, String>> =
        if (file.isFile && file.length() > 0) json.decodeFromString(serializer, file.readText()) else emptyMap()

    private fun store(entries: Map<String, Map<String, String>>) {
        file.parentFile?.mkdirs()
        if (!file.exists()) {
            file.createNewFile()
            try {
                Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
            } catch (_: UnsupportedOperationException) {
                // not a POSIX file system
            }
        }
        file.writeText(json.encodeToString(serializer, entries))
    }

    @Synchronized
    override fun getPassword(service: String, account: String): String? = load()[service]?.get(account)

    @Synchronized
    override fun setPassword(service: String, account: String, password: String) {
        val entries = load().toMutableMap()
        entries[service] = (entries[service] ?: emptyMap()) + (account to password)
        store(entries)
    }

    @Synchronized
    override fun deletePassword(service: String, account: String) {
        val entries = load().toMutableMap()
        val accounts = entries[service] ?: return
        entries[service] = accounts - account
        store(entries)
    }
}
