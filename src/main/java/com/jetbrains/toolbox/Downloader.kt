/*
 * Shared HTTP plumbing for downloads: one connection pool and a cached thread pool, a request
 * builder that sets a fixed header plus an optional second one, and two mappers that turn an
 * OkHttp Response or an IOException into a DownloadResult. Every header name and message comes
 * from the strings table, which buildStrings fills when the file initialises, before the other
 * properties.
 */
package com.jetbrains.toolbox

import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private val strings = buildStrings()

/**
 * Keeps at most 2 idle connections, each evicted after 1 minute unused.
 */
internal val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

/**
 * Creates threads on demand and reuses idle ones.
 */
internal val executorService: ExecutorService = Executors.newCachedThreadPool()

internal fun createNewRequest(url: String, authorization: String?): Request.Builder =
    Request.Builder().url(url)
        .header(strings[4], Build.userAgent).run {
            // addHeader returns the builder, so the chain continues on it; a null authorization
            // falls back to this, carrying only the first header.
            authorization?.let { addHeader(strings[6], it) } ?: this
        }

/**
 * The size argument wins over the length header; a missing or non-numeric header gives 0, so size
 * null with header "abc" yields 0.
 */
internal fun Response.toDownloadResult(size: Long? = null) = when (code) {
    in 200..299 -> {
        val sha256 = header(strings[0])
        val name = header(strings[5])
        val branch = header(strings[17])

        DownloadResult.Downloaded(
            null, sha256, name, null, branch, size ?: header(strings[20])?.toLongOrNull() ?: 0
        )
    }
    304 -> DownloadResult.NotModified
    400 -> {
        // Logs the URL and the request headers at debug level before failing.
        Logger.debug(strings[19] + request.url + strings[16])
        Logger.debug(request.headers.toString())
        DownloadResult.Failed(strings[3])
    }
    401 -> DownloadResult.Failed(strings[13])
    403 -> DownloadResult.Failed(strings[2])
    404 -> DownloadResult.Failed(request.url.toString() + strings[11])
    416 -> DownloadResult.Failed(strings[12])
    // 429 and 5xx give NotConnected rather than Failed; any other code is Failed with the code
    // appended, so 302 gives strings[1] + "302".
    429 -> DownloadResult.NotConnected(strings[8])
    in 500..599 -> DownloadResult.NotConnected(strings[9])
    else -> DownloadResult.Failed(strings[1] + code)
}

/**
 * The three known subclasses combine url and message; any other exception uses its message, or
 * strings[7] plus the exception itself when the message is null.
 */
internal fun IOException.toDownloadResult(url: String) = DownloadResult.NotConnected(
    when (this) {
        is ConnectException -> strings[18] + url + strings[14] + message
        is UnknownHostException -> strings[21] + url + strings[15] + message
        is SocketTimeoutException -> strings[22] + url + strings[10] + message
        else -> message ?: strings[7] + this
    }
)

// Decodes two packed tables of length-prefixed strings, the first with key 117, the second with key 30.
private fun buildStrings(): Array<String> {
    val table = arrayOfNulls<String>(23)
    var count = 0
    var packed = ""
    var chunkLength = 13
    var offset = -1
    // Each chunk's length is the char code just after the previous chunk.
    while (true) {
        offset++
        table[count++] = xor(117, packed.substring(offset, offset + chunkLength).toXorChars())
        offset += chunkLength
        if (offset >= packed.length) break
        chunkLength = packed[offset].code
    }
    packed = ""
    chunkLength = 5
    offset = -1
    while (true) {
        offset++
        table[count++] = xor(30, packed.substring(offset, offset + chunkLength).toXorChars())
        offset += chunkLength
        if (offset >= packed.length) break
        chunkLength = packed[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * The mask repeats every 7 characters; the result is interned.
 */
private fun xor(key: Int, charArray: CharArray): String = String(charArray.mapIndexed { index, char ->
    (char.code xor (key xor (when (index % 7) {
        0 -> 61
        1 -> 6
        2 -> 84
        3 -> 113
        4 -> 50
        5 -> 44
        else -> 20
    }))).toChar()
}.toCharArray()).intern()

private fun String.toXorChars() = toCharArray().apply {
    // Single-character chunks get an extra XOR with 20 first.
    if (size < 2) {
        this[0] = (this[0].code xor 20).toChar()
    }
}
