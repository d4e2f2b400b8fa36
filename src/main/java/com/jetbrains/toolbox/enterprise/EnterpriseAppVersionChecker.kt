/*
 * Checks the running app's version against a minimum version published by the enterprise server
 * and prompts the user when it is older. The constructor starts one check through the background
 * scheduler and, after a five-second delay, another on each non-null config the manager emits.
 * Each check issues a GET request built from the config's server URL, reads the required version
 * from the JSON reply, and compares it with the build version. When the app is older, a snackbar
 * is shown, and the user can start an update if one is available. Request paths, header names and
 * log text come from a string table that the companion object decodes once.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.getHttpClient
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseAppVersionChecker(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    downloadManager: DownloadManager,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val updateManager: UpdateManager,
    private val snackbarManager: SnackbarManager
) {
    companion object {
        private val strings: Array<String> = loadStrings()

        // Rebuilds the encoded string table chunk by chunk
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            // Holds twelve entries; the cast at return assumes that every slot has been filled.
            val result = arrayOfNulls<String>(12)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 50
            // Before each substring, the position moves past one character whose code gives the
            // length of the chunk that follows.
            var position = -1
            outer@ while (true) {
                // Chunks from the first block are decoded with key 113; those from the second
                // block are decoded with key 70.
                var key = 113
                position++
                var chunk = data.substring(position, position + chunkLength)
                var secondBlock = false
                while (true) {
                    val decoded = decode(key, prepare(chunk))
                    result[index++] = decoded
                    position += chunkLength
                    if (secondBlock) {
                        if (position >= length) {
                            return result as Array<String>
                        }
                        chunkLength = data[position].code
                    } else {
                        // While the first block has data left, the outer loop restarts, which
                        // resets the key to 113 for the next chunk.
                        if (position < length) {
                            chunkLength = data[position].code
                            continue@outer
                        }
                        // Once the first block is used up, reading switches to the second block
                        // with a starting chunk length of 13.
                        data = ""
                        length = data.length
                        chunkLength = 13
                        position = -1
                    }
                    key = 70
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    secondBlock = true
                }
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A chunk shorter than two characters gets an extra xor with 0x2c before decoding.
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so index 8 uses the entry for 8 % 7 =
                // 1.
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 88
                    2 -> 35
                    3 -> 115
                    4 -> 54
                    5 -> 1
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    init {
        backgroundTaskScheduler.schedule {
            checkMinimumRequiredVersion()
        }

        // re-check whenever the config changes, after an initial delay
        enterpriseConfigManager.launch {
            // collectLatest cancels a check that is still running when a newer config arrives.
            delay(5000)
            enterpriseConfigManager.solidConfig.collectLatest {
                if (it != null) {
                    // The download session joins the coroutine context, which getHttpClient at the
                    // request reads.
                    withContext(downloadManager.createSession()) {
                        checkMinimumRequiredVersion()
                    }
                }
            }
        }
    }

    suspend fun checkMinimumRequiredVersion() {
        // Without a config there is no server to ask, so the check does nothing.
        val cfg = enterpriseConfigManager.solidConfig.value ?: return

        try {
            val req = Request.Builder()
                .get()
                .url("${cfg.tbeServerUrl}${strings[7]}")
                .header(strings[4], Build.userAgent)
                .build()

            val response = getHttpClient(coroutineContext).newCall(req).await()
            // A non-success status ends the check quietly, with no log and no snackbar.
            if (!response.isSuccessful) {
                response.close()
                return
            }

            val responseJson = response.use {
                // A null body or a non-object reply throws here, and the catch below handles it.
                Json.parseToJsonElement(it.body!!.use { body -> body.charStream().readText() }) as JsonObject
            }

            // A missing version key throws here, and the catch below handles it.
            val requiredVersion = responseJson[strings[2]]!!.jsonPrimitive.content
            val minimumRequiredVersion = Version(requiredVersion)
            if (Version(Build.version) >= minimumRequiredVersion) {
                // all good since we are on higher or same version as the minimum required one
            } else {
                Logger.error(strings[0] + requiredVersion)
                // Whether an update is available decides which snackbar appears and whether it
                // offers an update.
                if (updateManager.status.value.hasUpdate) {
                    val snackbarInfo = SnackbarInfo.enterpriseMinimumSupportedVersion(
                        cfg.companyName,
                        requiredVersion
                    )

                    val shouldUpdateNow = snackbarManager.showSnackbar(snackbarInfo)
                    // The snackbar result is a nullable Boolean; only true starts the update, and
                    // false or null leave the app as it is.
                    if (shouldUpdateNow == true) {
                        updateManager.update(false)
                    }

                } else {
                    val snackbarInfo = SnackbarInfo.enterpriseMinimumSupportedVersionNoUpdate(
                        cfg.companyName,
                        requiredVersion
                    )
                    snackbarManager.showSnackbar(snackbarInfo)

                    Logger.error(strings[6] + requiredVersion)
                }
            }
        } catch (e: Throwable) {
            // Any failure, including network and parsing errors, is logged as a warning with the
            // server URL and is not rethrown.
            Logger.warn(strings[3] + cfg.tbeServerUrl)
        }
    }
}
