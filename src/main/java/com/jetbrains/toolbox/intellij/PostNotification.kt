/*
 * Sends an update notification to the local HTTP server of a running IDE. The address comes from
 * parseIntelliJLocalAddress, the body is the notification as JSON, and the JSON answer is decoded.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val json = Json { ignoreUnknownKeys = true }

/** The IDE's server runs on this machine: no proxy or outside certificates are involved. */
private val localClient = OkHttpClient()

/**
 * Posts [notification] to [endpoint] of the local server of the running IDE of [local], with the token
 * that the IDE announced; null when the IDE does not run or gives no answer.
 */
suspend fun postNotificationToIntelliJServer(
    local: LocalFeedItem,
    endpoint: String,
    notification: IntelliJApiUpdateNotification,
): IntelliJApiUpdateNotificationResponse? {
    // No address file means no running IDE, so no request is made.
    val address = local.parseIntelliJLocalAddress() ?: return null
    val request = Request.Builder()
        .url(address.baseUrl.trimEnd('/') + "/" + endpoint.trimStart('/'))
        .header("Authorization", address.token)
        .post(json.encodeToString(IntelliJApiUpdateNotification.serializer(), notification).toRequestBody("application/json".toMediaType()))
        .build()
    return localClient.newCall(request).await().use { response ->
        if (!response.isSuccessful) return null
        json.decodeFromString(IntelliJApiUpdateNotificationResponse.serializer(), response.body!!.string())
    }
}
