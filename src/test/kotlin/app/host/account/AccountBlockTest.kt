/*
 * Drives the host's /api/account routes through Ktor's testApplication, with the
 * AccountAuthCoordinator pointed at a local recording control plane, and checks both the status
 * the host answers and the exact requests that reached upstream. The recording handler appends
 * "METHOD path?query|body" to seen and replies from answers, keyed by raw path, or with 200
 * {"ok":true} when no entry exists. routes wires a coordinator into module and closes it when the
 * test application ends. A refusal counts as local when the refused request is absent from seen.
 * stop shuts the server and deletes the database file after each test.
 */
package app.host.account

import app.host.module
import app.host.module.auth.KtorHttpExecutor
import app.host.persistence.Database
import app.host.security.DevAuthIdentityProvider
import app.host.security.InMemoryCredentialStore
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock

/** The account API block under /api/account, one job family a test, against a recording control plane. */
class AccountBlockTest {
    /** What the control plane received: "METHOD path?query|body". */
    private val seen = mutableListOf<String>()
    /**
     * Canned replies as status to body, keyed by path without the query, so a test must set its
     * entry before the request that should receive it.
     */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    /**
     * The handler gets each exchange and its body text; the pair it returns is the status and body
     * sent back to the host.
     */
    private val upstream = recordingControlPlane { exchange, body ->
        val target = exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        seen += "${exchange.requestMethod} $target|$body"
        answers[exchange.requestURI.rawPath] ?: (200 to """{"ok":true}""")
    }
    /**
     * Loopback URL of the recording server's bound port; EntraHostConfig receives it, so the
     * coordinator's upstream calls land in seen.
     */
    private val base = "http://127.0.0.1:${upstream.address.port}"
    private val store = InMemoryCredentialStore()
    /**
     * The temp file is created and then deleted, which keeps a unique name but leaves no file
     * behind, so Database.open starts from nothing.
     */
    private val dbFile = File.createTempFile("account-block", ".db").also { it.delete() }

    @AfterTest
    fun stop() {
        // Zero delay stops the server immediately, so one test's server never serves the next.
        upstream.stop(0)
        dbFile.delete()
    }

    /**
     * With signIn true, Alice is written into the shared store after the coordinator is built; the
     * coordinator holds that same store, so it sees her. With false, a fresh empty store leaves
     * the caller signed out.
     */
    private fun signedIn(database: Database? = null, signIn: Boolean = true) = AccountAuthCoordinator(
        KtorHttpExecutor(),
        if (signIn) store else InMemoryCredentialStore(),
        database,
        entraHostConfig = EntraHostConfig("$base/tenant-1", "client-1", base, "api://client-1/control.access", true),
        hostedMode = false,
    ).also {
        if (signIn) store.storeSignedInAlice()
    }

    /**
     * use closes the coordinator once the test application returns, including when an assertion
     * fails inside it.
     */
    private fun routes(coordinator: AccountAuthCoordinator = signedIn(), test: suspend ApplicationTestBuilder.() -> Unit) =
        coordinator.use {
            testApplication {
                application { module(coordinator = coordinator) }
                test()
            }
        }

    /**
     * Every post carries "key-1" as its Idempotency-Key unless the test passes another key;
     * passing null sends no header.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: String, key: String? = "key-1"): HttpResponse =
        client.post(path) {
            contentType(ContentType.Application.Json)
            key?.let { header("Idempotency-Key", it) }
            setBody(body)
        }

    @Test
    fun `personal account reads entitlement and starts a trial as the signed-in account, and refuses a signed-out one`() {
        // The body is asserted verbatim, so the host must return the upstream JSON unchanged.
        answers["/account/entitlement"] = 200 to """{"plan":"free"}"""
        routes {
            assertEquals("""{"plan":"free"}""", client.get("/api/account/entitlement").bodyAsText())
            assertEquals(HttpStatusCode.OK, post("/api/account/entitlement/trial", "{}").status)
            // The "/api" prefix is dropped upstream, and the GET records an empty body after "|".
            assertEquals(listOf("GET /account/entitlement|", "POST /account/entitlement/trial|{}"), seen)
        }
        // A fresh, empty credential store makes the same read answer 401.
        routes(signedIn(signIn = false)) { assertEquals(HttpStatusCode.Unauthorized, client.get("/api/account/entitlement").status) }
    }

    @Test
    fun `two devices are renamed, and an empty name is refused before the control plane`() = routes {
        answers["/account/devices/d1/rename"] = 204 to ""
        answers["/account/devices/d2/rename"] = 204 to ""
        assertEquals(HttpStatusCode.NoContent, post("/api/account/devices/d1/rename", """{"friendlyName":"Laptop","expectedFriendlyName":"Old"}""").status)
        assertEquals(HttpStatusCode.NoContent, post("/api/account/devices/d2/rename", """{"friendlyName":"Desktop","expectedFriendlyName":"Old"}""").status)
        // Only two entries appear in seen, so the empty friendlyName is rejected with 400 before
        // any upstream call.
        assertEquals(HttpStatusCode.BadRequest, post("/api/account/devices/d2/rename", """{"friendlyName":"","expectedFriendlyName":"Old"}""").status)
        assertEquals(
            listOf(
                """POST /account/devices/d1/rename|{"friendlyName":"Laptop","expectedFriendlyName":"Old"}""",
                """POST /account/devices/d2/rename|{"friendlyName":"Desktop","expectedFriendlyName":"Old"}""",
            ),
            seen,
        )
    }

    @Test
    fun `workspace administration creates and lists groups, and a blank tenant id never leaves the host`() = routes {
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/groups", """{"name":"Finance"}""", "g1").status)
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/groups", """{"name":"Legal"}""", "g2").status)
        assertEquals(HttpStatusCode.OK, client.get("/api/account/tenants/acme/groups").status)
        // "%20" decodes to a blank tenant id; it gets 400 and never appears in seen, while tenant
        // routes map to "/tenants/..." without "/account".
        assertEquals(HttpStatusCode.BadRequest, client.get("/api/account/tenants/%20/groups").status)
        assertEquals(
            listOf("""POST /tenants/acme/groups|{"name":"Finance"}""", """POST /tenants/acme/groups|{"name":"Legal"}""", "GET /tenants/acme/groups|"),
            seen,
        )
    }

    @Test
    fun `SCIM users are provisioned, and a group's delete and deprovision actions reach one upstream action`() = routes {
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/scim/v2/Users", """{"userName":"carol@example.com"}""").status)
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/scim/v2/Groups/g1/delete", "{}", "k2").status)
        // Upstream records g2's deprovision as ".../delete", the same action that g1's delete
        // reaches.
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/scim/v2/Groups/g2/deprovision", "{}", "k3").status)
        assertEquals(
            listOf(
                """POST /tenants/acme/scim/v2/Users|{"userName":"carol@example.com"}""",
                "POST /tenants/acme/scim/v2/Groups/g1/delete|{}",
                "POST /tenants/acme/scim/v2/Groups/g2/delete|{}",
            ),
            seen,
        )
    }

    @Test
    fun `conversation messages are replayed and sent to the control plane`() = routes {
        assertEquals(HttpStatusCode.OK, client.get("/api/account/tenants/acme/conversations/c1/messages").status)
        // The "ai-platform" route forwards to the same upstream messages path as the plain
        // conversation route.
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/ai-platform/conversations/c1/messages", """{"text":"hi"}""").status)
        assertEquals(listOf("GET /tenants/acme/conversations/c1/messages|", """POST /tenants/acme/conversations/c1/messages|{"text":"hi"}"""), seen)
    }

    @Test
    fun `a conversation turn whose message is an object with its text is forwarded as sent`() = routes {
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/conversations/c1/turns", """{"message":{"text":"hi"}}""").status)
        assertEquals(listOf("""POST /tenants/acme/conversations/c1/turns|{"message":{"text":"hi"}}"""), seen)
    }

    @Test
    fun `a DNS record is deleted by POST and by DELETE alike`() = routes {
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/hosting/dns-records/r1/delete", "{}").status)
        assertEquals(HttpStatusCode.OK, client.delete("/api/account/tenants/acme/hosting/dns-records/r1") { header("Idempotency-Key", "k2") }.status)
        // Both forms must produce identical "METHOD path" strings, so the distinct count is 1;
        // seen is the failure message.
        assertEquals(1, seen.map { it.substringBefore('|') }.distinct().size, seen.toString())
    }

    @Test
    fun `billing checkout answers an approved https checkout link and refuses another host, plain http, credentials or a fragment`() = routes {
        // Only this first answer passes the host's checkout-link checks and its URL reaches the
        // caller.
        answers["/billing/checkout"] = 200 to """{"provider":"PADDLE","checkoutUrl":"https://checkout.paddle.com/c/1"}"""
        val paid = post("/api/account/billing/checkout", """{"tenantId":"acme","planKey":"pro"}""")
        assertEquals(HttpStatusCode.OK, paid.status)
        assertTrue(paid.bodyAsText().contains("https://checkout.paddle.com/c/1"))
        // The rejected links use another host, plain http, user info, or a fragment; each reaches
        // upstream, and the host then answers 502 instead of relaying it. The keys run k0 to k3.
        listOf("https://pay.example.com/c/1", "http://checkout.paddle.com/c/1", "https://u:p@checkout.paddle.com/c/1", "https://checkout.paddle.com/c/1#f").forEachIndexed { i, url ->
            answers["/billing/checkout"] = 200 to """{"provider":"PADDLE","checkoutUrl":"$url"}"""
            assertEquals(HttpStatusCode.BadGateway, post("/api/account/billing/checkout", """{"tenantId":"acme","planKey":"pro"}""", "k$i").status, url)
        }
        // A blank tenantId is refused with 400 before any upstream call.
        assertEquals(HttpStatusCode.BadRequest, post("/api/account/billing/checkout", """{"tenantId":"","planKey":"pro"}""", "k9").status)
        // Five calls: one accepted plus four rejected answers, all of which reached upstream,
        // while the blank-tenant request never did.
        assertEquals(5, seen.size)
    }

    @Test
    fun `privacy requests are made and listed for a tenant, which is required`() = routes {
        assertEquals(HttpStatusCode.OK, post("/api/account/privacy-requests", """{"tenantId":"acme","kind":"EXPORT"}""").status)
        assertEquals(HttpStatusCode.OK, client.get("/api/account/privacy-requests?tenantId=acme").status)
        assertEquals(HttpStatusCode.BadRequest, client.get("/api/account/privacy-requests").status)
        // Only the part before "|" is compared; the query-less GET gets 400 and is absent.
        assertEquals(listOf("POST /account/privacy-requests", "GET /account/privacy-requests?tenantId=acme"), seen.map { it.substringBefore('|') })
    }

    @Test
    fun `an executive answers locally under its catalogue name, keeps the thread, refuses a reused invocation key, and one outside the catalogue is not found`() {
        // This test alone passes a database to the coordinator; use closes it after routes
        // returns.
        val database = Database.open(dbFile.absolutePath)
        database.use {
            routes(signedIn(database)) {
                val path = "/api/account/tenants/ws-1/executives/juno/messages"
                val sent = post(path, """{"message":"What next?","invocationKey":"inv-1"}""")
                assertEquals(HttpStatusCode.OK, sent.status, sent.bodyAsText())
                // The reply is produced locally, and seen is not checked here.
                assertTrue(sent.bodyAsText().contains("\"executionKind\":\"DETERMINISTIC_LOCAL\""))
                val named = "\"executiveName\":\"JUNO\",\"executiveTitle\":\"Community executive\""
                // The POST reply and the later GET must both carry the catalogue name JUNO for the
                // path segment "juno" and the sent message, which shows the thread was stored.
                assertTrue(listOf(sent.bodyAsText(), client.get(path).bodyAsText()).all { named in it && "What next?" in it })
                // The new Idempotency-Key k2 with the reused invocationKey "inv-1" still gets 409,
                // so the conflict comes from the invocation key.
                assertEquals(HttpStatusCode.Conflict, post(path, """{"message":"Something else","invocationKey":"inv-1"}""", "k2").status)
                val unknown = "/api/account/tenants/ws-1/executives/zeus/messages"
                // "zeus" is outside the catalogue, so POST answers 404 and GET answers with the
                // EXECUTIVE_NOT_FOUND code.
                assertEquals(HttpStatusCode.NotFound, post(unknown, """{"message":"Hello?"}""", "k3").status)
                assertTrue(client.get(unknown).bodyAsText().contains("\"code\":\"EXECUTIVE_NOT_FOUND\""))
            }
        }
    }

    @Test
    fun `test entitlements are activated through the control plane, and a tenant's revoke naming another workspace is refused unsent`() = routes {
        assertEquals(HttpStatusCode.OK, post("/api/account/test-entitlements/activate", """{"tier":"PRO"}""").status)
        // Built directly, without an Idempotency-Key; the header names globex while the path names
        // acme.
        val spoofed = client.post("/api/account/tenants/acme/test-entitlements/revoke") {
            contentType(ContentType.Application.Json)
            header("X-Colter-Workspace-Id", "globex")
            setBody("""{"tier":"PRO"}""")
        }
        // The 403 request never appears in seen, which holds only the activate and the valid
        // revoke.
        assertEquals(HttpStatusCode.Forbidden, spoofed.status)
        assertTrue(spoofed.bodyAsText().contains("SPOOFED_TENANT_DENIED"))
        assertEquals(HttpStatusCode.OK, post("/api/account/tenants/acme/test-entitlements/revoke", """{"tier":"PRO"}""").status)
        // Upstream paths gain a "/nonprod" segment.
        val sent = listOf("/nonprod/test-entitlements/activate", "/tenants/acme/nonprod/test-entitlements/revoke")
        assertEquals(sent.map { """POST $it|{"tier":"PRO"}""" }, seen)
    }

    @Test
    fun `a hosted caller's voucher preview and redeem reach the control plane with the caller's own body`() {
        // Bob belongs to tenant acme as OWNER with MFA verified, and his session expires ten
        // minutes from now.
        val bob = AuthenticatedHuman("bob", "dev-idp", listOf("acme"), listOf(HumanRole.OWNER), mfaVerified = true, expiresAt = Clock.System.now() + 10.minutes)
        // Hosted mode with an empty credential store and no database, so identity comes only from
        // the bearer token.
        val hosted = AccountAuthCoordinator(KtorHttpExecutor(), InMemoryCredentialStore(), null, EntraHostConfig(null, null, base), hostedMode = true)
        hosted.use {
            testApplication {
                // The dev identity provider resolves "bob-token" to bob.
                application { module(identityProvider = DevAuthIdentityProvider(mapOf("bob-token" to bob)), coordinator = hosted) }
                for (step in listOf("preview", "redeem")) {
                    val response = client.post("/api/account/entitlement/vouchers/$step") {
                        bearerAuth("bob-token")
                        contentType(ContentType.Application.Json)
                        setBody("""{"code":"SPRING-24"}""")
                    }
                    assertEquals(HttpStatusCode.OK, response.status)
                }
            }
        }
        // Checked after the application has closed; seen is a field of the test instance, so it
        // still holds both calls.
        assertEquals(listOf("preview", "redeem").map { """POST /account/entitlement/vouchers/$it|{"code":"SPRING-24"}""" }, seen)
    }

    @Test
    fun `a voucher redeem answers the control plane's object, and checkout forwards the caller's fields`() = routes {
        answers["/account/entitlement/vouchers/redeem"] = 200 to """{"plan":"pro","days":30}"""
        // The redeem reply body must equal the upstream object exactly.
        assertEquals("""{"plan":"pro","days":30}""", post("/api/account/entitlement/vouchers/redeem", """{"code":"SPRING-24"}""").bodyAsText())
        assertEquals(HttpStatusCode.OK, post("/api/account/billing/vouchers/checkout", """{"reservationId":"r1"}""", "k2").status)
        // The billing checkout is recorded without the "/api/account" prefix and with the caller's
        // body unchanged.
        assertEquals("""POST /billing/vouchers/checkout|{"reservationId":"r1"}""", seen.last())
    }
}
