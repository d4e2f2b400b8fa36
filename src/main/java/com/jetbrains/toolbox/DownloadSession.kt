package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException

/**
 * An HTTP client set up with the user's proxy and trusted certificates. It travels in the coroutine
 * context (`withContext(downloadManager.createSession()) { ... }`), where the code below it finds it.
 */
interface DownloadSession : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<DownloadSession>

    val httpClient: OkHttpClient

    suspend fun post(url: String, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray>

    suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray>

    suspend fun getAsync(
        url: String,
        size: Long,
        progress: ActionProgress? = null,
        authorization: String? = null,
        suppressAuthorizationError: Boolean = false,
    ): Pair<DownloadResult, ByteArray>
}

/** The download session of this coroutine context; fails when the caller put none there. */
val CoroutineContext.session: DownloadSession
    get() = this[DownloadSession] ?: error("No download session in the coroutine context")

@JvmName("sessionOf")
fun getSession(context: CoroutineContext): DownloadSession = context.session

fun getHttpClient(context: CoroutineContext): OkHttpClient = context.session.httpClient

/** Runs the call without blocking the coroutine; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
}
