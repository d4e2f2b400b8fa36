/*
 * Reads and writes string secrets by key, grouped under a service name.
 */
package com.jetbrains.toolbox

/** Secrets of the app (account tokens, proxy password, ...), kept in the OS secret store. */
interface Keychain {
    /** Name of the secret store in use. */
    val backend: String

    /** The secret stored under [key], or null when there is none. */
    fun fetchFromKeychain(key: String, serviceName: String = DEFAULT_SERVICE_NAME): String?

    /** Stores [value] under [key]; an empty value removes the entry. */
    fun writeToKeychain(key: String, value: String, serviceName: String = DEFAULT_SERVICE_NAME)

    companion object {
        // Used for every read and write that names no service.
        const val DEFAULT_SERVICE_NAME: String = "settings"
    }
}
