/*
 * Tests how the host forwards routes outside the account block to the control plane, and how the
 * allowlists behave, against a recording server started per test instance. Every coordinator a
 * test builds shares one in-memory credential store. Calling signIn fills that store, so a request
 * carries Bearer access-1 only when signIn ran before it, even if the coordinator was built
 * earlier. Most tests end by comparing seen, which shows both what was forwarded, with its headers
 * and body, and what was refused before leaving the host.
 */
package app.host.account

import app.host.module
import app.host.module.auth.KtorHttpExecutor
import app.host.security.InMemoryCredentialStore
import app.shared.domain.AuthenticatedHuman
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The routes the host forwards to the control plane outside the account block (portal, respondent,
 * registration, HQ console, developer programme, support, platform) and the allowlists and forwarders
 * behind them, against a recording control plane.
 */
class ForwardedRoutesTest {
    /** What the control plane received: "METHOD path?query|Authorization|X-Correlation-Id|body". */
    private val seen = mutableListOf<String>()
    /**
     * Status and body per raw path; the query string is not part of the key. Paths with no entry
     * get 200 {"ok":true}.
     */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    private val upstream = recordingControlPlane { exchange, body ->
        val target = exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        val headers = exchange.requestHeaders
        // Absent headers are logged as the text null, so an entry of null|null means no session
        // token and no correlation id was sent.
        seen += "${exchange.requestMethod} $target|${headers.getFirst("Authorization")}|${headers.getFirst("X-Correlation-Id")}|$body"
        answers[exchange.requestURI.rawPath] ?: (200 to """{"ok":true}""")
    }
    /**
     * Also serves as the Entra authority base, as $base/tenant-1.
     */
    private val base = "http://127.0.0.1:${upstream.address.port}"
    private val store = InMemoryCredentialStore()

    /**
     * cpBaseUrl defaults to the recording server, so unless a test passes another URL, every
     * forward lands in seen.
     */
    private fun coordinator(cpBaseUrl: String = base) = AccountAuthCoordinator(
        KtorHttpExecutor(),
        store,
        database = null,
        entraHostConfig = EntraHostConfig("$base/tenant-1", "client-1", cpBaseUrl, "api://client-1/control.access", true),
        hostedMode = false,
    )

    private fun signIn() = store.storeSignedInAlice()

    /**
     * use closes the coordinator when the test application ends, even when an assertion inside
     * fails.
     */
    private fun routes(coordinator: AccountAuthCoordinator, test: suspend ApplicationTestBuilder.() -> Unit) = coordinator.use {
        testApplication {
            application { module(coordinator = coordinator) }
            test()
        }
    }

    /**
     * The correlation header is sent only when one is given; otherwise the control plane logs null
     * for it.
     */
    private suspend fun ApplicationTestBuilder.postJson(path: String, body: String, correlationId: String? = null): HttpResponse =
        client.post(path) {
            contentType(ContentType.Application.Json)
            correlationId?.let { header("X-Correlation-Id", it) }
            setBody(body)
        }

    @AfterTest
    fun stop() = upstream.stop(0)

    @Test
    fun `an account GET with no route of its own goes to the control plane with the session`() = routes(coordinator().also { signIn() }) {
        val response = client.get("/api/account/me")
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals("""{"ok":true}""", response.bodyAsText())
        assertEquals("no-store", response.headers["Cache-Control"])
        // The /api prefix is dropped, the session's access token is sent as a Bearer token, and a
        // GET sends an empty body.
        assertEquals(listOf("GET /account/me|Bearer access-1|null|"), seen)
    }

    @Test
    fun `a dotted tenant id is forwarded, and one that decodes to a slash is refused and never sent`() = routes(coordinator().also { signIn() }) {
        // The dot in the tenant id and the limit query both reach the control plane unchanged.
        assertEquals(HttpStatusCode.OK, client.get("/api/account/tenants/acme.eu/audit-history?limit=5").status)
        // %2F decodes to a slash, which would add a path segment. The host answers 400
        // VALIDATION_ERROR, and seen shows nothing was sent.
        val slash = client.get("/api/account/tenants/acme%2Fbilling/audit-history")
        assertEquals(HttpStatusCode.BadRequest, slash.status)
        assertTrue(slash.bodyAsText().contains("VALIDATION_ERROR"))
        assertEquals(listOf("GET /tenants/acme.eu/audit-history?limit=5|Bearer access-1|null|"), seen)
    }

    @Test
    fun `portal routes map onto the assessment portal, PATCH included`() = routes(coordinator().also { signIn() }) {
        // The companyId query becomes the path segment companies/co1.
        assertEquals(HttpStatusCode.OK, client.get("/api/portal/collections?companyId=co1").status)
        val patch = client.patch("/api/portal/collections/c1/candidates/k1") {
            contentType(ContentType.Application.Json)
            setBody("""{"status":"invited"}""")
        }
        assertEquals(HttpStatusCode.OK, patch.status)
        // Without a company the path cannot be built, and nothing is sent.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/portal/collections").status)
        // The PATCH keeps its method and JSON body on the way through.
        assertEquals(
            listOf(
                "GET /assessment-portal/companies/co1/collections|Bearer access-1|null|",
                """PATCH /assessment-portal/collections/c1/candidates/k1|Bearer access-1|null|{"status":"invited"}""",
            ),
            seen,
        )
    }

    @Test
    fun `a respondent opens, answers and completes without signing in`() = routes(coordinator()) {
        // No signIn, so each step goes with a null Authorization header but with its own
        // correlation id.
        for (step in listOf("open", "responses", "complete")) {
            assertEquals(HttpStatusCode.OK, postJson("/assessment-respondent/$step", """{"token":"r1"}""", "corr-$step").status)
        }
        // A query string on a respondent path is refused with 400 and never sent, matching the
        // allowlist check at 439.
        assertEquals(HttpStatusCode.BadRequest, postJson("/assessment-respondent/open?x=1", "{}").status)
        assertEquals(
            listOf("open", "responses", "complete").map { """POST /assessment-respondent/$it|null|corr-$it|{"token":"r1"}""" },
            seen,
        )
    }

    @Test
    fun `native registration reports e-mail from the setting, refuses an empty e-mail and forwards a good one`() = routes(coordinator()) {
        // The host answers this status itself. Only the start call shows up in seen.
        assertEquals("""{"emailEnabled":true}""", client.get("/api/portal/native-registration/status").bodyAsText())
        // An empty e-mail is refused before forwarding, which the empty seen on the next line
        // confirms.
        assertEquals(HttpStatusCode.BadRequest, postJson("/api/portal/native-registration/start", """{"email":""}""").status)
        assertTrue(seen.isEmpty())
        assertEquals(HttpStatusCode.OK, postJson("/api/portal/native-registration/start", """{"email":"ann@example.test"}""").status)
        assertEquals(listOf("""POST /account/registration|null|null|{"email":"ann@example.test"}"""), seen)
    }

    @Test
    fun `e-mail verification requests and confirms a code`() = routes(coordinator()) {
        // The confirm path answers 409, and the host must pass that status and its body through to
        // the caller.
        answers["/account/email-verification/confirm"] = 409 to """{"code":"CODE_EXPIRED","message":"expired"}"""
        assertEquals(HttpStatusCode.OK, postJson("/api/portal/email-verification/request", """{"email":"ann@example.test"}""").status)
        val confirm = postJson("/api/portal/email-verification/confirm", """{"email":"ann@example.test","code":"123456"}""")
        assertEquals(HttpStatusCode.Conflict, confirm.status)
        assertTrue(confirm.bodyAsText().contains("CODE_EXPIRED"))
        // The request route maps onto /account/email-verification with no /request suffix.
        assertEquals(
            listOf("/account/email-verification", "/account/email-verification/confirm"),
            seen.map { it.substringAfter(' ').substringBefore('|') },
        )
    }

    @Test
    fun `the HQ console reads its customers through the account`() = routes(coordinator().also { signIn() }) {
        assertEquals(HttpStatusCode.OK, client.get("/api/hq/customers/cu1").status)
        assertEquals(listOf("GET /hq/customers/cu1|Bearer access-1|null|"), seen)
    }

    @Test
    fun `the developer programme forwards a publisher's packages and refuses a payout an AI agent asks for`() = routes(coordinator().also { signIn() }) {
        assertEquals(HttpStatusCode.OK, client.get("/api/developer-programme/packages").status)
        // The payout is refused locally because its actorKind is AI_AGENT. Only the packages GET
        // was forwarded.
        val payout = postJson("/api/developer-programme/payouts/request", """{"amount":10,"actorKind":"AI_AGENT"}""")
        assertEquals(HttpStatusCode.Forbidden, payout.status)
        assertTrue(payout.bodyAsText().contains("AI_PAYOUT_DECISION_FORBIDDEN"))
        assertEquals(listOf("GET /developer-programme/packages|Bearer access-1|null|"), seen)
    }

    @Test
    fun `customer support takes a message without sign-in, and feedback for a tenant, which is required`() {
        // The support message goes without a session. signIn only happens afterwards.
        routes(coordinator()) { assertEquals(HttpStatusCode.OK, postJson("/api/customer/support/messages", """{"text":"help"}""").status) }
        signIn()
        // A new coordinator over the same store now sends Alice's token. The feedback GET needs a
        // tenantId and, without one, is refused with 400 without being sent.
        routes(coordinator()) {
            assertEquals(HttpStatusCode.OK, postJson("/api/account/feedback", """{"tenantId":"acme","rating":5}""").status)
            assertEquals(HttpStatusCode.OK, client.get("/api/account/feedback?tenantId=acme").status)
            assertEquals(HttpStatusCode.BadRequest, client.get("/api/account/feedback").status)
        }
        assertEquals(
            listOf(
                """POST /customer/support/messages|null|null|{"text":"help"}""",
                """POST /customer/support/feedback|Bearer access-1|null|{"tenantId":"acme","rating":5}""",
                "GET /customer/support/feedback?tenantId=acme|Bearer access-1|null|",
            ),
            seen,
        )
    }

    @Test
    fun `the platform proxy reads a tenant's commercial summary, posts an order's payment and passes the rest on`() = routes(coordinator().also { signIn() }) {
        // The tenantId query becomes the path tenants/t1/summary under /assessment-commercial.
        assertEquals(HttpStatusCode.OK, client.get("/api/portal/platform/assessment-commercial?tenantId=t1").status)
        // assessment-orders is renamed to orders on the way through.
        assertEquals(HttpStatusCode.OK, postJson("/api/portal/platform/tenants/t1/assessment-orders/o9/payments", """{"amount":10}""").status)
        assertEquals(HttpStatusCode.OK, client.get("/api/portal/platform/catalogue-pricing/p1").status)
        // Two tenants cannot be summarised at once, and nothing is sent.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/portal/platform/assessment-commercial?tenantId=a&tenantId=b").status)
        assertEquals(
            listOf("GET /assessment-commercial/tenants/t1/summary", "POST /assessment-commercial/tenants/t1/orders/o9/payments", "GET /catalogue-pricing/p1"),
            seen.map { it.substringBefore('|') },
        )
    }

    @Test
    fun `the allowlists admit only their paths and methods`() {
        val get = AssessmentPortalProxyMethod.GET
        val post = AssessmentPortalProxyMethod.POST
        assertTrue(HostedAccountProxyAllowlist.allows(get, "/account/me"))
        assertFalse(HostedAccountProxyAllowlist.allows(post, "/account/me"))
        // Paths must match exactly: a trailing slash is refused.
        assertFalse(HostedAccountProxyAllowlist.allows(get, "/account/me/"))
        assertTrue(HostedAccountProxyAllowlist.allows(get, "/tenants/t1/audit-history?limit=250"))
        // The audit-history limit is checked by value: 250 passes and 251 does not.
        assertFalse(HostedAccountProxyAllowlist.allows(get, "/tenants/t1/audit-history?limit=251"))
        assertTrue(AssessmentPortalProxyAllowlist.allows(post, "/assessment-invitations/accept"))
        assertFalse(AssessmentPortalProxyAllowlist.allows(get, "/assessment-portal/me"))
        // The methods are checked per path: PATCH is not admitted on /assessment-commercial.
        assertFalse(AssessmentPortalProxyAllowlist.allows(AssessmentPortalProxyMethod.PATCH, "/assessment-commercial"))
        assertTrue(AssessmentRespondentProxyAllowlist.allows("/assessment-respondent/complete"))
        assertFalse(AssessmentRespondentProxyAllowlist.allows("/assessment-respondent/complete?x=1"))
        assertFalse(AssessmentRespondentProxyAllowlist.allows("/assessment-respondent/other"))
    }

    @Test
    fun `forwarders answer refusals, a signed-out caller and upstream errors`() {
        val human = AuthenticatedHuman("sub-1", "entra", listOf("t1"), emptyList(), mfaVerified = true)
        // Failure is compared by value, so the status, code and message must all match.
        val refused = AccountAuthControlPlaneResult.Failure(403, "CONTROL_PLANE_PATH_NOT_ALLOWED", "This request cannot be forwarded to the account service")
        runBlocking {
            coordinator().use { coordinator ->
                assertEquals(refused, coordinator.forwardHostedAccountRequest(AssessmentPortalProxyMethod.POST, "/account/me", human, "Bearer t"))
                assertEquals(refused, coordinator.forwardAssessmentRespondentRequest("/assessment-respondent/other", "{}", null))
            }
        }
        routes(coordinator()) {
            // No signIn yet, so the host answers 401 UNAUTHENTICATED and seen stays empty.
            val signedOut = client.get("/api/account/me")
            assertEquals(HttpStatusCode.Unauthorized, signedOut.status)
            assertTrue(signedOut.bodyAsText().contains("UNAUTHENTICATED"))
        }
        assertTrue(seen.isEmpty())
        answers["/account/missing"] = 404 to """{"code":"NOT_FOUND","message":"none"}"""
        signIn()
        routes(coordinator()) {
            val missing = client.get("/api/account/missing")
            assertEquals(HttpStatusCode.NotFound, missing.status)
            // An upstream 404 is passed through with its status and its body left unchanged.
            assertEquals("""{"code":"NOT_FOUND","message":"none"}""", missing.bodyAsText())
        }
    }

    @Test
    fun `a logo upload goes on as the caller's multipart bytes with its own content type`() = routes(coordinator().also { signIn() }) {
        val upload = "--b1\r\nContent-Disposition: form-data; name=\"logo\"\r\n\r\n".toByteArray() + byteArrayOf(-119, 80, 78, 71) + "\r\n--b1--\r\n".toByteArray()
        // The JDK server sends each request to the context with the longest matching path. This
        // handler therefore takes the logo upload ahead of the catch-all / context, and it checks
        // the raw bytes, not decoded text.
        upstream.createContext("/assessment-portal/companies/co1/logo") { exchange ->
            val headers = exchange.requestHeaders
            seen += "${headers.getFirst("Content-Type")}|${headers.getFirst("Authorization")}|${exchange.requestBody.readBytes().contentEquals(upload)}"
            // A length of -1 sends 201 with no body.
            exchange.sendResponseHeaders(201, -1)
            exchange.close()
        }
        val response = client.post("/api/portal/companies/co1/logo") {
            setBody(ByteArrayContent(upload, ContentType.MultiPart.FormData.withParameter("boundary", "b1")))
        }
        assertEquals(HttpStatusCode.Created, response.status)
        // The multipart content type reaches the control plane with its boundary parameter,
        // together with the session token and an identical body.
        assertEquals(listOf("multipart/form-data; boundary=b1|Bearer access-1|true"), seen)
    }
}
