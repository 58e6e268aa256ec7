/*
 * Tests drive the staff HTTP routes end to end and check the staff proxy allowlist directly. Each
 * route test boots the app module with a dev identity provider that maps the bearer "staff-token"
 * to one owner of founder-hq. The coordinator it uses points at a local recording server. Every
 * request the proxy forwards lands in that server's handler, which appends one "METHOD
 * uri|Authorization|body" line to `sent`. Assertions compare the response with what was forwarded,
 * and an empty `sent` proves a request was refused before any upstream call. The allowlist tests
 * call StaffControlPlaneProxyAllowlist.allows with no server.
 */
package app.host.account

import app.host.module
import app.host.provisionFounderHqTenant
import app.host.module.auth.KtorHttpExecutor
import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.host.security.DevAuthIdentityProvider
import app.host.security.InMemoryCredentialStore
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The staff routes as Main mounts them (under /api), on a hosted service, against a control plane
 * the test runs. The founder tenant is founder-hq.
 */
class StaffRoutesTest {
    private val sent = mutableListOf<String>() // "METHOD path|Authorization|body", as the control plane saw it
    /**
     * The handler appends under the list's lock because it can run on a different thread from the
     * test. Every request gets 200 with a body that echoes only the URI path, so a response body
     * shows which upstream path the route chose.
     */
    private val upstream = recordingControlPlane { exchange, body ->
        synchronized(sent) { sent += "${exchange.requestMethod} ${exchange.requestURI}|${exchange.requestHeaders.getFirst("Authorization")}|$body" }
        200 to """{"upstream":"${exchange.requestURI.path}"}"""
    }
    /**
     * Each test-class instance gets its own temporary database file, so tenants seeded by one test
     * never reach another.
     */
    private val database = Database.open(File.createTempFile("staff-routes", ".db").apply { deleteOnExit() }.absolutePath)
    /**
     * Hosted mode is on, and the founder tenant id matches the staff member's only tenant. The
     * control-plane base URL is the recording server's loopback port, so forwarded calls land in
     * `sent`.
     */
    private val coordinator = AccountAuthCoordinator(
        KtorHttpExecutor(), InMemoryCredentialStore(), database,
        entraHostConfig = EntraHostConfig(null, null, "http://127.0.0.1:${upstream.address.port}"), hostedMode = true,
        founderHqTenantId = "founder-hq",
    )
    /**
     * The expiry is 600,000 ms (ten minutes) past creation, so the identity stays valid for the
     * whole test. The owner role and a verified MFA flag are set.
     */
    private val staff = AuthenticatedHuman(
        subject = "staff-1", identityProvider = "dev-idp", tenantIds = listOf("founder-hq"), roles = listOf(HumanRole.OWNER), mfaVerified = true,
        expiresAt = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds() + 600_000),
    )

    /**
     * Runs after every test and releases the coordinator, the recording server and the database in
     * that order.
     */
    @AfterTest
    fun stop() {
        coordinator.close()
        upstream.stop(0)
        database.close()
    }

    /**
     * Mounts the real module, so routes sit under /api as in production. Only the bearer
     * "staff-token" resolves to an identity.
     */
    private fun staffApp(test: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module(identityProvider = DevAuthIdentityProvider(mapOf("staff-token" to staff)), coordinator = coordinator) }
        test()
    }

    /**
     * Prefixes /api/staff/ and always sends the staff bearer. A JSON content type is set only when
     * there is a body, so a GET forwards an empty body and its recorded line ends in "|".
     */
    private suspend fun ApplicationTestBuilder.staff(method: HttpMethod, path: String, body: String? = null): HttpResponse =
        client.request("/api/staff/$path") {
            this.method = method
            bearerAuth("staff-token")
            body?.let { contentType(ContentType.Application.Json); setBody(it) }
        }

    /**
     * last() throws when nothing has been forwarded, so a refused request fails here rather than
     * matching an older entry.
     */
    private fun lastSent() = synchronized(sent) { sent.last() }
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun `a staff customers read reaches the commercial customers with the staff bearer`() = staffApp {
        val response = staff(HttpMethod.Get, "customers")
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals("no-store", response.headers[HttpHeaders.CacheControl])
        assertEquals("""{"upstream":"/assessment-commercial/customers"}""", response.bodyAsText())
        assertEquals("GET /assessment-commercial/customers|Bearer staff-token|", lastSent())
    }

    @Test
    fun `tenant offers are listed, created and approved`() = staffApp {
        staff(HttpMethod.Get, "tenants/t1/offers")
        assertEquals("GET /assessment-commercial/tenants/t1/offers|Bearer staff-token|", lastSent())
        assertEquals(HttpStatusCode.OK, staff(HttpMethod.Post, "tenants/t1/offers", """{"planKey":"p1"}""").status)
        assertEquals("""POST /assessment-commercial/tenants/t1/offers|Bearer staff-token|{"planKey":"p1"}""", lastSent())
        staff(HttpMethod.Post, "tenants/t1/offers/o1/pricing-approval", "{}")
        assertEquals("POST /assessment-commercial/tenants/t1/offers/o1/pricing-approval|Bearer staff-token|{}", lastSent())
    }

    @Test
    fun `licensing vouchers are listed, paged, issued and revoked`() = staffApp {
        staff(HttpMethod.Get, "licensing/vouchers")
        staff(HttpMethod.Get, "licensing/vouchers/page/v9")
        staff(HttpMethod.Post, "licensing/vouchers", """{"count":2}""")
        staff(HttpMethod.Post, "licensing/vouchers/v1/revoke", "{}")
        assertEquals(
            listOf("GET /licensing/vouchers", "GET /licensing/vouchers/page/v9", "POST /licensing/vouchers", "POST /licensing/vouchers/v1/revoke"),
            sent.map { it.substringBefore('|') },
        )
    }

    @Test
    fun `seat pools are created and seats assigned under the tenant's licensing`() = staffApp {
        // The tenant's "licensing" segment moves in front: tenants/t1/licensing/seat-pools goes
        // upstream as /staff-licensing/tenants/t1/seat-pools.
        staff(HttpMethod.Post, "tenants/t1/licensing/seat-pools", """{"seats":5}""")
        assertEquals("""POST /staff-licensing/tenants/t1/seat-pools|Bearer staff-token|{"seats":5}""", lastSent())
        staff(HttpMethod.Post, "tenants/t1/licensing/seat-pools/p1/assignments", """{"accountId":"a1"}""")
        assertEquals("POST /staff-licensing/tenants/t1/seat-pools/p1/assignments", lastSent().substringBefore('|'))
    }

    @Test
    fun `the financial summary of a tenant is read per environment`() = staffApp {
        // The financial summary path goes upstream unchanged, both with an environment segment and
        // without one.
        val response = staff(HttpMethod.Get, "tenants/t1/calder/financial-summary/production")
        assertEquals("""{"upstream":"/tenants/t1/calder/financial-summary/production"}""", response.bodyAsText())
        staff(HttpMethod.Get, "tenants/t1/calder/financial-summary")
        assertEquals("GET /tenants/t1/calder/financial-summary|Bearer staff-token|", lastSent())
    }

    @Test
    fun `founder HQ settings are read and renamed, and a stale version is refused`() = staffApp {
        // Settings come from the local store, so the founder tenant is seeded first and starts at
        // version 1.
        val hq = ProvisionedTenant("founder-hq", "Colter HQ", "entra-hq", Clock.System.now(), ProvisionedTenantStatus.ACTIVE)
        TenantMembershipRepository(database).upsertTenant(hq)
        val read = staff(HttpMethod.Get, "founder-hq/settings/company")
        assertEquals(HttpStatusCode.OK, read.status)
        val settings = json(read.bodyAsText())
        assertEquals("Colter HQ" to "1", settings["displayName"]!!.jsonPrimitive.content to settings["version"]!!.jsonPrimitive.content)
        // The staff check asks the control plane who the caller is.
        assertEquals("GET /auth/staff/me|Bearer staff-token|", lastSent())

        // A rename carrying expectedVersion 1 moves the record to version 2. The same body sent
        // again through the controlplane-prefixed path is stale, so it gets 409 with code
        // CONFLICT.
        val rename = """{"expectedVersion":1,"displayName":"Colter"}"""
        val renamed = staff(HttpMethod.Put, "founder-hq/settings/company/display-name", rename)
        assertEquals(HttpStatusCode.OK, renamed.status)
        assertEquals("2", json(renamed.bodyAsText())["version"]!!.jsonPrimitive.content)
        val stale = staff(HttpMethod.Put, "controlplane/founder-hq/settings/company/display-name", rename)
        assertEquals(HttpStatusCode.Conflict, stale.status)
        assertEquals("CONFLICT", json(stale.bodyAsText())["code"]!!.jsonPrimitive.content)
        // A blank display name is refused with 400, and the follow-up read shows the earlier
        // rename still stands.
        val blank = staff(HttpMethod.Put, "founder-hq/settings/company/display-name", """{"expectedVersion":2,"displayName":" "}""")
        assertEquals(HttpStatusCode.BadRequest, blank.status)
        assertEquals("Colter", json(staff(HttpMethod.Get, "founder-hq/settings/company").bodyAsText())["displayName"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a founder HQ settings read or rename with a correlation id over 200 characters is refused once and never sent`() = staffApp {
        // A 201-character correlation id is one past the 200 limit. Both GET and PUT are refused
        // with VALIDATION_ERROR. Because `sent` stays empty, the refusal happens even before the
        // staff check that would call /auth/staff/me.
        for ((method, path) in listOf(HttpMethod.Get to "company", HttpMethod.Put to "company/display-name")) {
            val response = client.request("/api/staff/founder-hq/settings/$path") {
                this.method = method
                bearerAuth("staff-token")
                header("X-Correlation-Id", "c".repeat(201))
                if (method == HttpMethod.Put) { contentType(ContentType.Application.Json); setBody("""{"expectedVersion":1,"displayName":"Colter"}""") }
            }
            assertEquals(HttpStatusCode.BadRequest, response.status)
            assertEquals("VALIDATION_ERROR", json(response.bodyAsText())["code"]!!.jsonPrimitive.content)
        }
        assertTrue(sent.isEmpty())
    }

    @Test
    fun `a path the staff allowlist refuses is answered 404 and never sent`() = staffApp {
        // GET commercial-admin/vouchers/search has no allowlist rule, so it gets 404 and is never
        // forwarded.
        assertEquals(HttpStatusCode.NotFound, staff(HttpMethod.Get, "commercial-admin/vouchers/search").status)
        assertTrue(sent.isEmpty())
    }

    private val get = AssessmentPortalProxyMethod.GET
    private val post = AssessmentPortalProxyMethod.POST
    private val put = AssessmentPortalProxyMethod.PUT

    /**
     * Each assertion message carries "method path", so a failure names the exact case.
     */
    private fun admits(vararg cases: Pair<AssessmentPortalProxyMethod, String>) =
        cases.forEach { (method, path) -> assertTrue(StaffControlPlaneProxyAllowlist.allows(method, path), "$method $path") }
    private fun refuses(vararg cases: Pair<AssessmentPortalProxyMethod, String>) =
        cases.forEach { (method, path) -> assertFalse(StaffControlPlaneProxyAllowlist.allows(method, path), "$method $path") }

    @Test
    fun `the staff allowlist takes only absolute bare paths of safe segments`() {
        // Only an absolute path with no query, fragment or trailing slash is admitted. A ".."
        // segment is refused even under a known prefix.
        admits(get to "/auth/staff/me")
        refuses(get to "auth/staff/me", get to "/auth/staff/me?x=1", get to "/auth/staff/me#x", get to "/auth/staff/me/")
        refuses(get to "/customer-profiles/../admin")
    }

    @Test
    fun `each staff path takes only its own methods`() {
        // Rules pair each path with its own methods: GET lists vouchers and POST revokes one, and
        // the opposite pairings are refused.
        admits(get to "/licensing/vouchers", post to "/licensing/vouchers/v1/revoke")
        refuses(put to "/licensing/vouchers", get to "/licensing/vouchers/v1/revoke")
    }

    @Test
    fun `tenant sections go to the portal allowlist and commercial admin has its own rules`() {
        // Tenant sections defer to the portal allowlist, so only some sections pass. The
        // commercial-admin paths follow their own per-method rules.
        admits(get to "/tenants/t1/financial-control-centre")
        refuses(get to "/tenants/t1/profile")
        admits(post to "/commercial-admin/vouchers/create", put to "/commercial-admin/bundles/b1", get to "/commercial-admin/customers/k/r")
        refuses(post to "/commercial-admin/vouchers/search/x", put to "/commercial-admin/customers/c1")
    }

    @Test
    fun `HQ console routes go to the control plane as the hosted caller, the roster in staff scope too`() {
        // A second coordinator has staff scope on and no founder tenant id set. It is closed by
        // `use` below, separately from the one stopped after the test.
        val scoped = AccountAuthCoordinator(
            KtorHttpExecutor(), InMemoryCredentialStore(), database, hostedMode = true, hostedStaffScope = true,
            entraHostConfig = EntraHostConfig(null, null, "http://127.0.0.1:${upstream.address.port}"),
        )
        // HQ routes live under /api/hq/ and carry the same staff bearer.
        suspend fun ApplicationTestBuilder.hq(method: HttpMethod, path: String, body: String? = null) = client.request("/api/hq/$path") {
            this.method = method
            bearerAuth("staff-token")
            body?.let { contentType(ContentType.Application.Json); setBody(it) }
        }.status
        // The default coordinator forwards the customers GET and the support PATCH. The roster
        // PATCH is then sent through the staff-scoped coordinator.
        staffApp {
            assertEquals(HttpStatusCode.OK, hq(HttpMethod.Get, "customers"))
            assertEquals(HttpStatusCode.OK, hq(HttpMethod.Patch, "support/t1", """{"status":"closed"}"""))
        }
        scoped.use {
            testApplication {
                application { module(identityProvider = DevAuthIdentityProvider(mapOf("staff-token" to staff)), coordinator = scoped) }
                assertEquals(HttpStatusCode.OK, hq(HttpMethod.Patch, "staff/roster/s1", """{"role":"lead"}"""))
            }
        }
        // Dropping the method and replacing the bearer segment leaves "uri|body". A forward
        // without "Bearer staff-token" would keep that segment and fail the comparison, so the
        // check also proves each call was sent as the hosted caller.
        assertEquals(
            listOf("/hq/customers|", """/hq/support/t1|{"status":"closed"}""", """/hq/staff/roster/s1|{"role":"lead"}"""),
            sent.map { it.substringAfter(' ').replace("|Bearer staff-token|", "|") },
        )
    }

    @Test
    fun `the founder tenant missing from the store is provisioned at start under its id`() = staffApp {
        // Before provisioning, the founder id has no tenant row and the settings read gets 404.
        // After provisionFounderHqTenant, the display name is the id itself and the version is 1.
        assertEquals(HttpStatusCode.NotFound, staff(HttpMethod.Get, "founder-hq/settings/company").status)
        provisionFounderHqTenant(database, coordinator.founderHqTenantId)
        val settings = json(staff(HttpMethod.Get, "founder-hq/settings/company").bodyAsText())
        assertEquals("founder-hq" to "1", settings["displayName"]!!.jsonPrimitive.content to settings["version"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a staff sign-out without a bearer is answered 401 and nothing is sent`() = staffApp {
        // A sign-out with no Authorization header gets 401 UNAUTHENTICATED, and `sent` stays
        // empty, so nothing is forwarded.
        val response = client.request("/api/staff/sign-out") { method = HttpMethod.Post }
        assertEquals(HttpStatusCode.Unauthorized, response.status)
        assertEquals("UNAUTHENTICATED", json(response.bodyAsText())["code"]!!.jsonPrimitive.content)
        assertTrue(sent.isEmpty())
    }
}
