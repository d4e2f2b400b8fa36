/*
 * Stores secrets by key and service name in the keychain backend and treats an empty value as no
 * secret on both paths: reading an empty secret gives null, and writing an empty value deletes the
 * entry. Backend failures are logged as warnings and swallowed, so a failed read looks like a
 * missing secret and a failed write returns normally.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.Keychain
import org.tinylog.kotlin.Logger

class KeychainImpl(private val keychainBackend: KeychainBackend) : Keychain {
    override val backend: String
        get() = keychainBackend.name

    override fun fetchFromKeychain(key: String, serviceName: String): String? =
        try {
            keychainBackend.getPassword(serviceName, key)?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Logger.warn(e, "Cannot read $key of $serviceName from the keychain")
            null
        }

    override fun writeToKeychain(key: String, value: String, serviceName: String) {
        try {
            if (value.isEmpty()) {
                keychainBackend.deletePassword(serviceName, key)
            } else {
                keychainBackend.setPassword(serviceName, key, value)
            }
        } catch (e: Exception) {
            Logger.warn(e, "Cannot write $key of $serviceName to the keychain")
        }
    }
}

/** Removes the secret stored under [key]. */
fun Keychain.resetInKeychain(key: String, serviceName: String) {
    // Goes through the empty-value branch of writeToKeychain, so the entry is deleted rather than
    // overwritten with an empty string, and a backend failure is only logged.
    writeToKeychain(key, "", serviceName)
}
