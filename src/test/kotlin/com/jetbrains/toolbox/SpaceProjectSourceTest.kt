/*
 * Checks that SpaceProjectSource turns the repositories of a signed-in Space account into
 * projects. The source reads the accounts from the provider and gets a token for each. It then
 * asks a session from the DownloadManager for REPOSITORIES_PATH under the account's server. The
 * JSON answer is mapped to projects named after each repository, with its clone URL as the full
 * path. projects is a flow, so the test waits for the first non-empty list and cancels the source
 * afterwards.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import java.io.File
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// The Space accounts and the download session are fakes: the session answers the repositories request of the
// signed-in server, carrying the account's token, and fails any other.
class SpaceProjectSourceTest {
    @Test
    fun `the repositories of a signed-in Space server become projects`() = runBlocking {
        // SpaceProjectSource is a coroutine scope that keeps working until it is cancelled in
        // finally.
        val source = SpaceProjectSource(Downloads, Accounts, TimeProvider())
        try {
            val projects = withTimeout(5_000) { source.projects.first { it.isNotEmpty() } }
            // The extra field x in the answer is ignored; only name and cloneUrl reach the
            // project.
            assertEquals(listOf("tools" to "https://git.example.org/tools.git"), projects.map { it.name to it.fullPath })
        } finally {
            source.cancel()
        }
    }

    private object Session : DownloadSession {
        /**
         * Carries the DownloadSession key like any session, so it can sit in a coroutine context.
         */
        override val key get() = DownloadSession.Key
        override val httpClient get() = OkHttpClient()
        override suspend fun post(url: String, query: Map<String, String>, authorization: String?) = error("not used")
        override suspend fun post(url: String, json: JsonObject) = error("not used")
        override suspend fun getAsync(
            url: String, size: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean,
        ): Pair<DownloadResult, ByteArray> =
            if (url == "https://example.org${SpaceProjectSource.REPOSITORIES_PATH}" && authorization == "Bearer secret")
                DownloadResult.NotModified to """{"data":[{"name":"tools","cloneUrl":"https://git.example.org/tools.git","x":1}]}""".toByteArray()
            else DownloadResult.Failed("unexpected request") to ByteArray(0)
    }

    private object Downloads : DownloadManager {
        override val downloadDirectory get() = File("unused")
        override val fileDownloader get() = error("not used")
        /**
         * Every createSession returns the same Session object.
         */
        override fun createSession() = Session
        override suspend fun cleanupDownloadDirectory(force: Boolean) = Unit
    }

    private object Accounts : SpaceAccountProvider {
        override val coroutineContext: CoroutineContext = Dispatchers.IO
        override val id = "space"
        override val displayName = "Space"
        /**
         * A single account whose instanceUrl is the server the fake session answers for.
         */
        override val accounts = MutableStateFlow(listOf(SpaceAccount("A", "B", "ab", "Org", instanceUrl = "https://example.org/")))
        override val authEvent = MutableSharedFlow<AuthEvent>()
        /**
         * The first value is the token the session expects after Bearer.
         */
        override suspend fun getToken(id: String) = OAuthSecureToken("secret", "")
        override suspend fun refreshIfNeeded() = Unit
        override fun cancelLogin() = Unit
        override suspend fun logout(id: String) = Unit
        override fun tryLoadAccounts(accounts: List<Account>) = Unit
        /**
         * No URIs are handled, and login, logout and organization calls do nothing.
         */
        override fun canHandle(uri: URI) = false
        override suspend fun handle(uri: URI) = Unit
        override fun initiateLogin(instanceUrl: String) = Unit
        override suspend fun updateOrganizationDetails() = Unit
    }
}
