/*
 * Keeps at most one service instance in a state flow and mirrors it into storage through the
 * dataloreConnected flag. At construction an instance exists only if the stored flag is already
 * set. connect sets the flag, then creates and publishes a new instance. disconnect clears both
 * the flag and the instance. serviceInstances exposes this state as a list with zero or one
 * element. The service id passed to the base class comes from a companion string table that is
 * decoded once when the class loads.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class DataloreServiceImpl(
    val storageManager: StorageManager
) : ServiceImpl<DataloreServiceInstance>(strings[1], false) {
    /**
     * Seeded from the stored flag, so a connection recorded in storage is present as soon as the
     * object is created.
     */
    private val _instance: MutableStateFlow<DataloreServiceInstance?> =
        MutableStateFlow(
            if (storageManager.storage.value.dataloreConnected) {
                DataloreServiceInstance(this)
            } else {
                null
            }
        )
    /**
     * Started eagerly in this object's own scope, since stateIn takes `this` as its scope. A null
     * instance becomes an empty list and an instance becomes a single-element list, with an empty
     * list until the first mapping arrives.
     */
    override val serviceInstances = _instance.map {
        listOfNotNull(it)
    }.stateIn(this, SharingStarted.Eagerly, listOf())

    // we don't do a login flow
    override val requiresLogin get() = false

    /**
     * Configs of any other type are ignored without error. Storage is updated before the new
     * instance is published. The instance URL is opened only when the config carries an
     * osIntegrationManager.
     */
    override suspend fun connect(config: ServiceConfig) {
        if (config !is DataloreServiceConfig) return
        storageManager.storage.update {
            it.copy(dataloreConnected = true)
        }

        val instance = DataloreServiceInstance(this)

        _instance.value = instance

        config.osIntegrationManager?.openUrl(instance.instanceUrl)
    }

    /**
     * instanceId is not used: the single current instance is removed whatever id is passed.
     */
    override suspend fun disconnect(instanceId: String) {
        storageManager.storage.update {
            it.copy(dataloreConnected = false)
        }

        _instance.value = null
    }

    ///////////////////////////////////////////////////////////////////////////
    // Companion objects                                                     //
    ///////////////////////////////////////////////////////////////////////////

    companion object {
        // Strings are stored encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Reads chunks from one source, taking the length of each next chunk from the character
         * that follows the current one. Every chunk is decoded with the fixed key 8 until the
         * source is used up.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(2) { "" }
            var count = 0
            val source = ""
            var chunkLength = 14
            var index = -1
            while (true) {
                index++
                result[count++] = decode(8, prepare(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= source.length) break
                chunkLength = source[index].code
            }
            return result
        }

        /**
         * Only one-character chunks get this extra XOR before decoding.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XOR a mask that repeats every 7 positions, and the
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 104
                    2 -> 24
                    3 -> 11
                    4 -> 31
                    5 -> 108
                    else -> 6
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
