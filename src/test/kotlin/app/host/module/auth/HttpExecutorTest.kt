/*
 * Exercises the host's outbound HTTP pieces against real local sockets. The Ktor executor talks to
 * a JDK HttpServer on a free port. TrustedEndpoint has rules for joining a base and a path. The
 * loopback listener receives an OAuth callback. Servers and listeners are stopped in finally
 * blocks, so a failing assertion does not leave them running.
 */
package app.host.module.auth

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class HttpExecutorTest {
    @Test
    fun `ktor executor sends json and headers and returns every status`() = runBlocking {
        val seen = mutableListOf<String>()
        // Port 0 lets the system pick a free port. The handler records each request's method, URI,
        // content type, X-Trace header and body, and answers 404 only for /missing.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                seen += "${exchange.requestMethod} ${exchange.requestURI} " +
                    "${exchange.requestHeaders.getFirst("Content-Type")} ${exchange.requestHeaders.getFirst("X-Trace")} $body"
                val status = if (exchange.requestURI.path == "/missing") 404 else 201
                val reply = """{"ok":${status == 201}}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // use closes the executor before the server is stopped.
            KtorHttpExecutor().use { executor ->
                val posted = executor.postJson(
                    endpoint = TrustedEndpoint.of(base, "/account/me?x=1"),
                    requestBody = """{"a":1}""",
                    headers = mapOf("X-Trace" to "t1"),
                )
                // A path without a leading slash is still joined to the base with a single slash.
                val missing = executor.get(TrustedEndpoint.of(base, "missing"), mapOf("X-Trace" to "t2"))
                assertEquals(HttpResponseResult(201, """{"ok":true}""", "application/json"), posted)
                assertTrue(posted.isOk)
                assertEquals(HttpResponseResult(404, """{"ok":false}""", "application/json"), missing)
                assertFalse(missing.isOk)
                // The GET sends no Content-Type, so the server records null, and its body is
                // empty.
                assertEquals(
                    listOf("POST /account/me?x=1 application/json t1 {\"a\":1}", "GET /missing null t2 "),
                    seen,
                )
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `trusted endpoint joins with one slash and refuses unsafe urls`() {
        // A trailing slash on the base and a leading slash on the path collapse into one.
        assertEquals(
            "http://127.0.0.1:8792/tenant/oauth2/v2.0/token",
            TrustedEndpoint.of("http://127.0.0.1:8792/tenant/", "/oauth2/v2.0/token").url,
        )
        assertEquals("https://cp.example.com/account/me", TrustedEndpoint.of("https://cp.example.com", "account/me").url)
        // Plain http is accepted for loopback hosts, including IPv6 and other 127 addresses, while
        // the next list shows it refused for a public host.
        listOf("http://localhost:1", "http://127.5.0.1", "http://[::1]:8791").forEach { TrustedEndpoint.of(it, "/a") }
        // Each of these is refused: http to a public host, a host that only starts like loopback,
        // user info, a fragment, dot-segments whether plain or percent-encoded, and a non-http
        // scheme.
        listOf(
            "http://cp.example.com" to "/a",
            "http://127.0.0.1.evil.example" to "/a",
            "https://user:pw@cp.example.com" to "/a",
            "https://cp.example.com" to "/a#frag",
            "https://cp.example.com" to "/a/../admin",
            "https://cp.example.com" to "/a/%2e%2e/admin",
            "ftp://cp.example.com" to "/a",
        ).forEach { (base, path) ->
            assertFailsWith<IllegalArgumentException>("$base$path") { TrustedEndpoint.of(base, path) }
        }
    }

    @Test
    fun `loopback listener ignores a wrong state and completes with the right one`() = runBlocking {
        // The listener holds the hash of the expected state rather than the state itself.
        val listener = LoopbackOAuthCallbackListener(LoopbackOAuthCallbackListener.stateHash("s-123"))
        val port = listener.start()
        try {
            // await runs concurrently under a five-second bound, so the test cannot hang if
            // completion never arrives.
            val awaited = async { withTimeout(5_000) { listener.await() } }
            val client = HttpClient.newHttpClient()
            fun hit(query: String): HttpResponse<String> = client.send(
                HttpRequest.newBuilder(URI("http://127.0.0.1:$port${LoopbackOAuthCallbackListener.CALLBACK_PATH}?$query")).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // A wrong state and a missing state both get 400 and leave the listener waiting.
            assertEquals(400, hit("code=evil&state=other").statusCode())
            assertEquals(400, hit("code=evil").statusCode())
            // Had a wrong state completed the listener, the code below would be "evil".
            val ok = hit("code=abc%2Bd&state=s-123")
            assertEquals(200, ok.statusCode())
            assertTrue("continue in the app" in ok.body())
            assertEquals(LoopbackOAuthCallbackListener.OAuthCallbackResult("abc+d", "s-123", null, null), awaited.await())
        } finally {
            listener.stop()
        }
    }
}
