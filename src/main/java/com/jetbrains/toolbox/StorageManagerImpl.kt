/*
 * Loads Storage from a JSON file into a state flow at construction. Unless in install mode, it
 * saves that state at once and again after later changes, through a collector started in init.
 * Saving writes a temporary file next to the target and renames it over the target, copying
 * instead when the rename fails. Read and write errors are logged, never thrown. Licence
 * agreements are recorded as SHA-256 hex hashes of their full HTML, so any change to the text
 * needs a new acceptance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Keeps [Storage] as JSON in [storageFile]. Running as installer or system integration
 * ([isInstallMode]) reads the file but neither marks a first run nor writes anything.
 */
class StorageManagerImpl(
    private val storageFile: File,
    private val isInstallMode: Boolean,
) : StorageManager, CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    /**
     * load runs here, before init; a missing, unreadable or invalid file yields a default Storage.
     */
    override val storage: MutableStateFlow<Storage> = MutableStateFlow(load())

    init {
        if (!isInstallMode) {
            if (storage.value.firstRunDate == null) {
                // Sets the first-run date only when none is stored, so an existing date is never
                // overwritten.
                storage.update { it.copy(firstRunDate = System.currentTimeMillis()) }
            }
            // This first save writes every field, defaults included, even when nothing changed.
            save(storage.value)
            // subscribed before the constructor returns, so that no change made right after is lost
            launch(start = CoroutineStart.UNDISPATCHED) {
                // drop(1) skips the value already saved above. Because a StateFlow conflates
                // values, rapid changes may be saved only in their last state.
                storage.drop(1).collect { save(it) }
            }
        }
    }

    fun isLicenseAgreementAccepted(fullHtml: String): Boolean = hash(fullHtml) in storage.value.acceptedLicenseAgreements

    fun setLicenseAgreementAccepted(fullHtml: String) {
        // update retries when another change comes in at the same time, so no acceptance is lost.
        // Adding a hash already in the set leaves the set as it was.
        storage.update { it.copy(acceptedLicenseAgreements = it.acceptedLicenseAgreements + hash(fullHtml)) }
    }

    private fun load(): Storage {
        if (!storageFile.isFile) return Storage()
        return try {
            format.decodeFromString(Storage.serializer(), storageFile.readText())
        } catch (e: Throwable) {
            Logger.error(e, "Could not read $storageFile, starting with an empty storage")
            Storage()
        }
    }

    /**
     * Synchronized, so saves from different threads never write the temporary file at the same
     * time.
     */
    @Synchronized
    private fun save(value: Storage) {
        try {
            storageFile.parentFile?.mkdirs()
            val temp = File(storageFile.path + ".tmp")
            temp.writeText(format.encodeToString(Storage.serializer(), value))
            // When renameTo fails, the temporary file is copied over the target and then deleted.
            if (!temp.renameTo(storageFile)) {
                temp.copyTo(storageFile, overwrite = true)
                temp.delete()
            }
        } catch (e: Throwable) {
            Logger.error(e, "Could not write $storageFile")
        }
    }

    private fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * ignoreUnknownKeys lets a file with fields this class lacks still load; encodeDefaults
         * writes every field, even one at its default.
         */
        val format = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }
    }
}
