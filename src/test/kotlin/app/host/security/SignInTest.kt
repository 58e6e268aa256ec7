package app.host.security

import app.host.module
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class SignInTest {
    private fun portal(authority: String) =
        CustomerPortalAuthConfig(authority, "tenant-1", "browser-client", "api://api-client/control.access")

    @Test
    fun `the portal auth config route answers the resolved config`() = testApplication {
        // Nothing listens on port 1, so this route answers without contacting the provider.
        application { module(portalConfig = portal("http://127.0.0.1:1/tenant-1")) }
        val response = client.get("/api/portal/auth/config")
        // The config must not be cached by the browser or proxies.
        assertEquals("no-store", response.headers[HttpHeaders.CacheControl])
        assertTrue(response.bodyAsText().contains("\"enabled\":true") && response.bodyAsText().contains("\"clientId\":\"browser-client\""))
    }

    @Test
    fun `a native sign-in step is forwarded to the identity provider and its answer returned`() {
        var forwarded = ""
        val upstream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/tenant-1/oauth2/v2.0/initiate") { exchange ->
                forwarded = exchange.requestBody.readBytes().decodeToString() + "|" + exchange.requestHeaders.getFirst("client-request-id")
                val body = """{"continuation_token":"ct-1","challenge_type":"password"}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            testApplication {
                application { module(portalConfig = portal("http://127.0.0.1:${upstream.address.port}/tenant-1")) }
                val ok = nativeStep("client_id=browser-client&username=alice%40example.com")
                assertEquals(HttpStatusCode.OK, ok.status)
                assertEquals("""{"continuation_token":"ct-1","challenge_type":"password"}""", ok.bodyAsText())
                // The form is forwarded byte for byte. The client-request-id sent upstream equals
                // the X-Correlation-Id returned to the caller.
                assertEquals("client_id=browser-client&username=alice%40example.com|${ok.headers["X-Correlation-Id"]}", forwarded)
            }
        } finally {
            upstream.stop(0)
        }
    }

    @Test
    fun `native sign-in refuses foreign origins, query strings and bodies the provider must not see`() = testApplication {
        application { module(portalConfig = portal("http://127.0.0.1:1/tenant-1")) }
        // An Origin other than the request's own host is refused with 403.
        assertEquals(HttpStatusCode.Forbidden, nativeStep("client_id=browser-client", origin = "http://evil.example").status)
        // A query string on the step path is refused.
        assertEquals(HttpStatusCode.BadRequest, nativeStep("client_id=browser-client", path = "initiate?x=1").status)
        // Also refused: a client id other than the configured one, any client_secret, a repeated
        // parameter, and a scope outside the configured one.
        assertEquals(HttpStatusCode.BadRequest, nativeStep("client_id=other-client").status)
        assertEquals(HttpStatusCode.BadRequest, nativeStep("client_id=browser-client&client_secret=s").status)
        assertEquals(HttpStatusCode.BadRequest, nativeStep("client_id=browser-client&client_id=browser-client").status)
        assertEquals(HttpStatusCode.BadRequest, nativeStep("client_id=browser-client&scope=api%3A%2F%2Fother%2Fx").status)
        // A body just over 65,536 bytes is refused with 413 before it is forwarded.
        assertEquals(HttpStatusCode.PayloadTooLarge, nativeStep("client_id=browser-client&username=" + "a".repeat(65_536)).status)
        // Every refusal above was answered before the provider (port 1) was called.
        assertEquals(HttpStatusCode.ServiceUnavailable, nativeStep("client_id=browser-client").status)
    }

    @Test
    fun `a dev bearer token is authenticated on every call and a bad one is not`() = testApplication {
        val alice = AuthenticatedHuman(
            subject = "alice", identityProvider = "dev-idp", tenantIds = listOf("acme"), roles = listOf(HumanRole.OWNER),
            mfaVerified = true, expiresAt = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds() + 60_000),
        )
        application {
            module(identityProvider = DevAuthIdentityProvider(mapOf("alice-token" to alice)))
            // This route is added after module so it can read the principal the module's
            // authentication attached.
            routing { get("/whoami") { call.respondText(call.securityPrincipal()?.human?.userId ?: "anonymous") } }
        }
        assertEquals("alice", client.get("/whoami") { header(HttpHeaders.Authorization, "Bearer alice-token") }.bodyAsText())
        // An unknown token yields no principal rather than an error response.
        assertEquals("anonymous", client.get("/whoami") { header(HttpHeaders.Authorization, "Bearer wrong") }.bodyAsText())
        assertEquals("anonymous", client.get("/whoami").bodyAsText())
    }

    private suspend fun ApplicationTestBuilder.nativeStep(form: String, origin: String = "http://localhost", path: String = "initiate") =
        client.post("/api/portal/auth/native/oauth2/v2.0/$path") {
            header(HttpHeaders.Origin, origin)
            header(HttpHeaders.Host, "localhost")
            header(HttpHeaders.ContentType, ContentType.Application.FormUrlEncoded.toString())
            setBody(form)
        }
}
