/*
 * Tests OAuth2Client's token exchange against an HttpServer on the loopback address, which records
 * each request and replies with the mutable status and answer. The client helper builds an
 * OAuth2Client with a fixed AuthConfiguration and a clock fixed at 1,000,000 s. withSession runs a
 * suspend call with OkHttpSession as the DownloadSession in its coroutine context. The tests check
 * the auth URL's query, the form or JSON body, the PKCE verifier against the challenge, the expiry
 * worked out from the clock, and which failures become LoginRequiredException.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.RefreshConfiguration.ContentType
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.util.sha256
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The login's token exchange against an OAuth 2 token endpoint stood up on localhost. DownloadSessionImpl fails at
// class init (empty string table), so the session in the coroutine context is a plain OkHttp one.
class OAuth2ClientTest {
    /**
     * One recorded request: its Content-Type and Authorization headers and its body decoded as
     * UTF-8 text.
     */
    private class Received(val contentType: String?, val authorization: String?, val body: String)

    /**
     * A CopyOnWriteArrayList because the server's handler threads add to it while the test thread
     * reads it.
     */
    private val received = CopyOnWriteArrayList<Received>()
    /**
     * status and answer are what the handler sends back; a test reassigns them between calls to
     * script failures.
     */
    private var status = 200
    /**
     * expires_in 300 with the fixed clock gives expiresAt 1,000,300. The extra unknown key shows
     * that the parse tolerates fields it doesn't know.
     */
    private var answer = """{"access_token":"at","refresh_token":"rt","token_type":"Bearer","expires_in":300,"unknown":1}"""
    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes the system default. JUnit makes
     * a new test instance per method, so each test starts its own server and tearDown stops it.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/token") { exchange ->
            received += Received(
                exchange.requestHeaders.getFirst("Content-Type"),
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes().decodeToString(),
            )
            val bytes = answer.toByteArray()
            // The content length has to be sent before the body is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val tokenEndpoint = "http://localhost:${server.address.port}/token"
    private val clock = object : TimeProvider() {
        // Fixed clock: every expiresAt is 1,000,000 plus the token's expires_in seconds.
        override fun nowInSeconds() = 1_000_000L
    }

    @AfterEach
    fun tearDown() {
        server.stop(0)
    }

    /**
     * The auth endpoint already carries a query (x=1), so the first test can check that the
     * client's parameters are added to it. redirectUriTemplate comes back as redirect_uri in the
     * token form.
     */
    private fun client(contentType: ContentType = ContentType.FORM_URL_ENCODED, useTokenRedirectUri: Boolean = false) = OAuth2Client(
        AuthConfiguration(
            authRequestParameters = mapOf("client_id" to "toolbox", "scope" to "openid offline"),
            tokenRequestParameters = mapOf("grant_type" to "authorization_code", "client_id" to "toolbox"),
            authEndpoint = "http://localhost:${server.address.port}/auth?x=1",
            redirectUriTemplate = "app://login",
            tokenEndpoint = tokenEndpoint,
            appAuth = "Basic dG9vbGJveDo=",
            useTokenRedirectUri = useTokenRedirectUri,
            contentType = contentType,
        ),
        clock,
        SecurityCodeProvider(),
    )

    /**
     * runBlocking holds the test thread until the suspend call finishes. withContext puts the
     * OkHttpSession into the context, and the requests in received show the client's calls went
     * through it.
     */
    private fun <T> withSession(block: suspend () -> T): T = runBlocking { withContext(OkHttpSession()) { block() } }

    /**
     * Splits the raw query on & and on the first =, URL-decoding both sides. A parameter without =
     * throws on the destructuring, and a repeated name keeps its last value.
     */
    private fun query(url: String): Map<String, String> = URI(url).rawQuery.split('&').associate {
        val (name, value) = it.split('=', limit = 2)
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

    @Test
    fun `a login grant is exchanged at the token endpoint with the PKCE verifier`() {
        val client = client()
        // The auth URL must carry an S256 challenge, keep the endpoint's own x=1 and add the
        // configured scope, decoded here from its escaped form.
        val authQuery = query(client.authUrl)
        assertEquals("S256", authQuery["code_challenge_method"])
        assertEquals("1", authQuery["x"])
        assertEquals("openid offline", authQuery["scope"])

        val token = withSession { client.fetchToken(OAuth2Response(access_token = "the-code")) }

        assertEquals("at", token.accessToken)
        assertEquals("rt", token.refreshToken)
        // 300 s from the answer plus the clock's 1,000,000.
        assertEquals(1_000_300L, token.expiresAt)
        val request = received.single()
        assertEquals("Basic dG9vbGJveDo=", request.authorization)
        // Only values are decoded; the names checked contain no escaped characters.
        val form = request.body.split('&').associate {
            val (n, v) = it.split('=', limit = 2); n to URLDecoder.decode(v, Charsets.UTF_8)
        }
        assertEquals("the-code", form["code"])
        assertEquals("authorization_code", form["grant_type"])
        assertEquals("app://login", form["redirect_uri"])
        // Under S256 the challenge is the unpadded base64url SHA-256 of the verifier's bytes.
        // Recomputing it from the verifier sent to the token endpoint must therefore give the
        // challenge that went out in the auth URL.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(form.getValue("code_verifier").toByteArray().sha256())
        assertEquals(authQuery["code_challenge"], challenge)
    }

    @Test
    fun `a server that takes JSON gets the parameters as a JSON object`() {
        withSession { client(ContentType.JSON).fetchToken(OAuth2Response(access_token = "c")) }

        val request = received.single()
        // startsWith allows a charset parameter after the media type; the second argument prints
        // the actual header on failure.
        assertTrue(request.contentType!!.startsWith("application/json"), request.contentType)
        val body = Json.parseToJsonElement(request.body) as JsonObject
        assertEquals("c", body["code"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a complete token in the answer is taken without a request`() {
        val token = withSession {
            // expires_in is a string here; with the fixed clock "60" gives expiresAt 1,000,060.
            client(useTokenRedirectUri = true).fetchToken(OAuth2Response(access_token = "direct", token_type = "Bearer", expires_in = "60"))
        }

        assertEquals("direct", token.accessToken)
        assertEquals(1_000_060L, token.expiresAt)
        // No request reached the server, so the token came from the answer alone.
        assertTrue(received.isEmpty())
    }

    @Test
    fun `a refused login, a failed exchange or an answer that is no token ask for a new login`() {
        assertThrows(LoginRequiredException::class.java) {
            // An error in the login answer fails before any request, as the empty received list
            // then confirms.
            withSession { client().fetchToken(OAuth2Response(error = "access_denied")) }
        }
        assertTrue(received.isEmpty())

        // Each of the two calls below makes exactly one request, so two are recorded in the end.
        status = 400
        answer = """{"error":"invalid_grant"}"""
        assertThrows(LoginRequiredException::class.java) { withSession { client().fetchToken(OAuth2Response(access_token = "c")) } }

        status = 200
        // A 200 whose body is not JSON still fails as a login that must be repeated.
        answer = "<html/>"
        assertThrows(LoginRequiredException::class.java) { withSession { client().fetchToken(OAuth2Response(access_token = "c")) } }
        assertEquals(2, received.size)
    }

    /**
     * A DownloadSession on plain OkHttp. Both post overloads go through call, which pairs the body
     * bytes with Downloaded on a 2xx reply, or with Failed naming the HTTP code otherwise.
     * getAsync throws if anything calls it.
     */
    private class OkHttpSession : DownloadSession {
        /**
         * This key makes the object the DownloadSession element of the coroutine context that
         * withSession builds.
         */
        override val key get() = DownloadSession.Key
        override val httpClient = OkHttpClient()

        override suspend fun post(url: String, query: Map<String, String>, authorization: String?) =
            call(url, FormBody.Builder().apply { query.forEach { (n, v) -> add(n, v) } }.build(), authorization)

        override suspend fun post(url: String, json: JsonObject) =
            call(url, json.toString().toRequestBody("application/json".toMediaType()), null)

        override suspend fun getAsync(
            url: String, size: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean,
        ): Pair<DownloadResult, ByteArray> = error("not used")

        private suspend fun call(url: String, body: RequestBody, authorization: String?): Pair<DownloadResult, ByteArray> {
            val request = Request.Builder().url(url).post(body).apply { authorization?.let { header("Authorization", it) } }.build()
            // use closes the response once the body has been read; a missing body gives an empty
            // array.
            return httpClient.newCall(request).await().use {
                val bytes = it.body?.bytes() ?: ByteArray(0)
                (if (it.isSuccessful) DownloadResult.Downloaded(null, null, null, null, null, bytes.size.toLong())
                else DownloadResult.Failed("HTTP ${it.code}")) to bytes
            }
        }
    }
}
