/*
 * Drives the executive work-item pipeline end to end against a throwaway database file. The HTTP
 * routes create and execute items. The executor is gated by a licence authority built on an empty
 * credential store. The state service, repository, approval store and retrieval service all share
 * that one database. Tests either go through the Ktor test application built by routes or call the
 * services directly, then check the stored row. The helper completed claims an item, prepares and
 * encodes a model answer and stores it with the completion, which gives the retrieval tests real
 * outputs to read. modelsAsked records every model id the executor resolves, so a test can prove
 * that a refused item never reached a model.
 */
package app.host.executive

import app.host.account.AccountAuthCoordinator
import app.host.account.EntraHostConfig
import app.host.executive.ExecutiveOutputAvailability.AVAILABLE
import app.host.executive.ExecutiveOutputAvailability.MALFORMED
import app.host.executive.ExecutiveOutputAvailability.MISSING
import app.host.license.LicenseAuthority
import app.host.license.LicenseCache
import app.host.license.LicenseVerifier
import app.host.model.DevModelAdapter
import app.host.model.RegistryBackedModelAdapterResolver
import app.host.module
import app.host.module.auth.KtorHttpExecutor
import app.host.persistence.Database
import app.host.persistence.ExecutiveOutputIntegrity
import app.host.persistence.ExecutiveOutputWrite
import app.host.persistence.ExecutiveRepository
import app.host.security.InMemoryCredentialStore
import app.host.security.SqliteApprovalBindingStore
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.ApprovalBindingState.CONSUMED
import app.shared.domain.ApprovalBindingState.GRANTED
import app.shared.domain.ApprovalBindingState.REQUESTED
import app.shared.domain.CompanyFact
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.FreshnessState.CURRENT
import app.shared.domain.FreshnessState.INVALIDATED
import app.shared.domain.FreshnessState.STALE
import app.shared.domain.Id
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.StepUpAuthStatus
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import app.shared.domain.WorkItemStatus.AWAITING_APPROVAL
import app.shared.domain.WorkItemStatus.BLOCKED
import app.shared.domain.WorkItemStatus.CANCELLED
import app.shared.domain.WorkItemStatus.COMPLETED
import app.shared.domain.WorkItemStatus.IN_PROGRESS
import app.shared.domain.WorkItemStatus.QUEUED
import io.ktor.client.request.get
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
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The executive work items as Main joins them: routes, executor behind the licence, state machine, stored outputs, approvals. */
class ExecutiveWorkItemsTest {
    /**
     * createTempFile reserves a unique name and delete removes the empty file, leaving only a
     * fresh path for Database.open.
     */
    private val dbFile = File.createTempFile("executive-work-items", ".db").also { it.delete() }
    private val database = Database.open(dbFile.absolutePath)
    private val repo = ExecutiveRepository(database)
    private val states = ExecutionStateService(repo)
    /**
     * The approval store takes its connection from the same database as the repository, so
     * bindings and work items are read and written in one file.
     */
    private val approvals = SqliteApprovalBindingStore { database.withConnection { it } }
    private val retrieval = ExecutiveOutputRetrievalService(repo)
    /**
     * The adapter provider below appends each requested model id here; tests that expect a refusal
     * assert that the list stays empty.
     */
    private val modelsAsked = mutableListOf<String>()
    /**
     * A resolver with a single entry: the dev adapter keyed by its own model id, which is also
     * passed as the second argument.
     */
    private val models = DevModelAdapter().let { RegistryBackedModelAdapterResolver(mapOf(it.modelId to it), it) }
    /**
     * Nothing is ever stored in this credential store, so the licence authority built on it denies
     * with NO_LICENSE, as the first test asserts.
     */
    private val noLicence = InMemoryCredentialStore()
    /**
     * Wired as the routes use it, except that the model provider records each id before resolving
     * it.
     */
    private val executor = WorkItemExecutorService(
        stateService = states, executiveRepository = repo, approvalStore = approvals,
        modelAdapterProvider = { modelsAsked += it; models.resolve(it) },
        entitlementGate = LicenseAuthority(LicenseVerifier(), LicenseCache(noLicence), noLicence),
    )
    /**
     * Fixed origin for every timestamp in the tests, so results never depend on the wall clock.
     */
    private val t0 = Instant.parse("2026-01-02T03:04:05Z")
    /**
     * Minimal create body that names no kind; the first test shows that such an item needs no
     * approval.
     */
    private val churn = """{"title":"Churn","description":"Why do trials lapse?"}"""
    /**
     * Read time for retrieval: with a 365-day window, outputs stored at t0 or one minute later are
     * CURRENT at this instant.
     */
    private val asOf = t0 + 1.hours

    /**
     * Closes the database before deleting its file; each test method runs on a fresh instance, so
     * each one also gets its own file.
     */
    @AfterTest
    fun close() = database.close().also { dbFile.delete() }

    /**
     * Starts the app module in a Ktor test application with a signed-in account, then runs the
     * test against it. The optional executor lets a test swap in a different gate.
     */
    private fun routes(executor: WorkItemExecutorService = this.executor, test: suspend ApplicationTestBuilder.() -> Unit) {
        val store = InMemoryCredentialStore()
        // Each entry is stored under the colter-account- prefix; for example, id becomes
        // colter-account-id holding acct-1. The personal workspace is ws-1, the tenant that the
        // route tests treat as the caller's own.
        mapOf(
            "access" to "access-1", "refresh" to "refresh-1", "id-token" to "id-1", "id" to "acct-1", "display-name" to "Alice",
            "personal-workspace-id" to "ws-1", "expiry" to "1", "session-family" to "fam-1", "device-id" to "dev-1",
        ).forEach { (id, secret) -> store.store("colter-account-$id", secret) }
        // The coordinator carries the executive routes under test, built on the shared repository
        // and the given executor. use closes the coordinator after the test application returns.
        AccountAuthCoordinator(
            KtorHttpExecutor(), store, database, hostedMode = false,
            entraHostConfig = EntraHostConfig("http://127.0.0.1:9/t", "client-1", "http://127.0.0.1:9", "api://client-1/x", true),
            executiveWorkspaceAccountRoutes = executiveWorkspaceRoutes(repo, executor),
        ).use { coordinator -> testApplication { application { module(coordinator = coordinator) }; test() } }
    }

    /**
     * Every POST is sent as JSON, even with an empty body, because the execute route is called
     * both with and without one.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: String = ""): HttpResponse =
        client.post(path) { contentType(ContentType.Application.Json); setBody(body) }

    /**
     * Returns one top-level field of a JSON response as text, or null if the field is absent;
     * booleans come back as the strings true and false.
     */
    private suspend fun HttpResponse.field(name: String) =
        Json.parseToJsonElement(bodyAsText()).jsonObject[name]?.jsonPrimitive?.content

    /**
     * Builds and inserts a QUEUED ANALYSIS item with a zero budget and no permissions, whose
     * objective id is obj-<id>. By default it belongs to tenant ws-1 under juno.
     */
    private fun item(id: String, tenant: String = "ws-1", executive: String = "juno") = WorkItem(
        Id(id), executive, "obj-$id", "Churn", "Why do trials lapse?", QUEUED, 0, WorkItemKind.ANALYSIS, emptyList(),
        TokenBudget(0, 0, 0), 0, 0, 0, t0, null, null, null, emptyList(), "model-local", ToolPermissions(emptyList(), emptyList()), false, tenant,
    ).also { repo.insertWorkItem(it) }

    /** Runs [id] as the executor would after the model: claim, validate the model's answer, store it with the completion. */
    private fun completed(id: String, at: Instant, answer: String = ExecutiveResponseContractText.HOLD_EXAMPLE): String {
        // The claim runs under run-<id> and must leave the item in a state from which completion
        // is legal, since completing a QUEUED item is refused. checkNotNull fails the test if the
        // claim is refused.
        val claimed = checkNotNull(repo.claimWorkItemForExecution(item(id).id, setOf(QUEUED), at, Id("run-$id")))
        // prepare checks the answer against the claimed item, tenant ws-1 and the dev adapter's
        // identity; encode turns the result into the body that gets stored.
        val body = ExecutiveRecommendationRuntime(repo).let {
            it.encode(it.prepare(claimed, "ws-1", DevModelAdapter().executionIdentity, answer, at))
        }
        // Returns the stored body so that tests can hash it or tamper with it.
        return body.also { states.completeWithExecutiveOutput(claimed.id, write(Id("run-$id"), it, at)) }
    }

    /**
     * An output envelope under executive-recommendation-v2 with no evidence references; the tenant
     * parameter lets a test try to write under a tenant other than the item's.
     */
    private fun write(run: Id, body: String, at: Instant, tenant: String = "ws-1") =
        ExecutiveOutputWrite(tenant, run, body, "executive-recommendation-v2", at, 1, evidenceReferences = emptyList())

    /**
     * Runs a one-parameter UPDATE straight on the database, bypassing the repository, to change a
     * row behind the application's back.
     */
    private fun sql(update: String, value: String) =
        database.withConnection { c -> c.prepareStatement(update).use { it.setString(1, value); it.executeUpdate() } }

    @Test
    fun `a work item created through the routes is blocked by the licence before any model runs`() = routes {
        // The churn body names no kind, so the route reports approvalRequired as false.
        val created = post("/api/account/tenants/ws-1/executives/juno/work-items", churn)
        assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())
        assertEquals("false", created.field("approvalRequired"))
        val id = Id(created.field("workItemId")!!)
        // With no licence in the store, the executor blocks before resolving any model, and the
        // reason begins with the licence denial code.
        val executed = post("/api/account/tenants/ws-1/work-items/$id/execute")
        assertEquals("BLOCKED", executed.field("outcome"), executed.bodyAsText())
        val reason = executed.field("reason")!!
        assertTrue(reason.startsWith("entitlement denied: licence NO_LICENSE"), reason)
        // The block is persisted: the row holds BLOCKED and exactly the reason text the route
        // returned.
        assertEquals(BLOCKED to reason, repo.loadWorkItem(id)!!.let { it.status to it.blockedReason })
        assertEquals(emptyList(), modelsAsked)
        // No output was stored, so the read route answers MISSING rather than an error.
        assertEquals("MISSING", client.get("/api/account/tenants/ws-1/work-items/$id/output").field("availability"))
    }

    @Test
    fun `an unknown executive is not found, another tenant is forbidden, and a foreign item is never run`() = routes {
        // nobody is not a known executive, so creation answers 404; acme is not the signed-in
        // tenant, so it answers 403. Neither call left a queued row, as the next line checks.
        assertEquals(HttpStatusCode.NotFound, post("/api/account/tenants/ws-1/executives/nobody/work-items", churn).status)
        assertEquals(HttpStatusCode.Forbidden, post("/api/account/tenants/acme/executives/juno/work-items", churn).status)
        assertEquals(emptyList(), repo.loadQueuedWorkItems("juno") + repo.loadQueuedWorkItems("nobody"))
        // Inserted directly through the repository under tenant acme, without going through the
        // routes.
        val foreign = item("wi-acme", tenant = "acme", executive = "calder")
        assertEquals(HttpStatusCode.Forbidden, post("/api/account/tenants/acme/work-items/${foreign.id}/execute").status)
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/account/tenants/acme/work-items/${foreign.id}/output").status)
        // Executing the acme item through the ws-1 path reveals nothing: the executor answers as
        // if the item did not exist and leaves it QUEUED.
        val asOwn = post("/api/account/tenants/ws-1/work-items/${foreign.id}/execute")
        assertEquals("BLOCKED" to "work item not found", asOwn.field("outcome") to asOwn.field("reason"))
        assertEquals(QUEUED, repo.loadWorkItem(foreign.id)?.status)
    }

    @Test
    fun `work that needs approval waits for it, spends a granted approval once, then meets the licence`() = routes {
        // An IMPLEMENTATION item needs approval before it may run.
        val created = post("/api/account/tenants/ws-1/executives/juno/work-items", """{"title":"Ship","description":"Fix onboarding","kind":"IMPLEMENTATION"}""")
        assertEquals("true", created.field("approvalRequired"))
        val execute = "/api/account/tenants/ws-1/work-items/${created.field("workItemId")}/execute"
        // The first execute requests approval and returns its id; a second execute returns the
        // same id, so repeated calls do not open another request.
        val asked = post(execute)
        assertEquals("AWAITING_APPROVAL", asked.field("outcome"))
        val approvalId = asked.field("approvalId")!!
        assertEquals(approvalId, post(execute).field("approvalId"))
        assertEquals(REQUESTED, approvals.find(approvalId)?.state)
        // Grants the binding by rewriting it in the store.
        approvals.store(approvals.find(approvalId)!!.copy(state = GRANTED))
        // Passing the granted id spends it even though the licence then blocks the run, and the
        // binding ends CONSUMED.
        val granted = post(execute, """{"grantedApprovalId":"$approvalId"}""")
        assertTrue(granted.field("reason")!!.startsWith("entitlement denied: licence"), granted.bodyAsText())
        assertEquals(CONSUMED, approvals.find(approvalId)?.state)
        // Replaying the same id is refused as already consumed, and no model was asked at any
        // point in this test.
        val replay = post(execute, """{"grantedApprovalId":"$approvalId"}""")
        assertEquals("approval was already consumed by another execution", replay.field("reason"))
        assertEquals(emptyList(), modelsAsked)
    }

    @Test
    fun `an output stored with its work item's completion is read back by work item, latest and history`() {
        // wi-2 completes one minute later, so it is the latest output and heads the history.
        val body = completed("wi-1", t0)
        completed("wi-2", t0 + 1.minutes)
        // Completion records the claim's run id as the item's only worker run.
        assertEquals(COMPLETED to listOf(Id("run-wi-1")), repo.loadWorkItem(Id("wi-1"))!!.let { it.status to it.workerRunIds })
        val snapshot = retrieval.forWorkItem("ws-1", Id("wi-1"), asOf, 365.days)
        assertEquals(AVAILABLE, snapshot.availability, snapshot.limitations.toString())
        assertEquals(CURRENT, snapshot.freshness)
        assertEquals("run-wi-1", snapshot.workerRunId)
        assertEquals(ExecutiveOutputIntegrity.bodySha256(body), snapshot.bodySha256)
        // The default answer is stored and available, but its contract does not permit delivery.
        assertEquals(false, snapshot.recommendationContract?.permitsDelivery)
        assertEquals("wi-2", retrieval.latest("ws-1", "juno", asOf, 365.days).workItemId)
        assertEquals(listOf("wi-2", "wi-1"), retrieval.history("ws-1", "juno", asOf, 365.days).map { it.workItemId })
        // Read two days after t0 with a one-day window, the same output is STALE.
        assertEquals(STALE, retrieval.forWorkItem("ws-1", Id("wi-1"), t0 + 2.days, 1.days).freshness)
        // Asking from tenant acme for a ws-1 item gives MISSING, never the other tenant's output.
        assertEquals(MISSING, retrieval.forWorkItem("acme", Id("wi-1"), asOf, 365.days).availability)
    }

    @Test
    fun `a stored recommendation lists its verified facts as facts and its calculated results as inferences`() {
        // A verified fact inserted raw into company_fact, so that the runtime can find it as
        // evidence f-cash.
        val fact = CompanyFact("f-cash", "ws-1", FinanceDomain.DECISIONS, "Cash at bank is 1000 NZD.", FactClassification.VERIFIED_FACT,
            FactFreshness.CURRENT, FactSourceType.OPERATOR, "bank-statement", "finance-team", "stmt-12", t0, "auditor-jane", t0, null, emptyList())
        val row = """{"recordType":"REVENUE","date":"2025-12-31","period":"2025-12","account":"Sales","category":"REVENUE","description":"December sales",
            "amount":"250","currency":"NZD","sourceRef":"import-1","lineNumber":1,"threats":[]}"""
        database.withConnection { c ->
            c.prepareStatement("INSERT INTO company_fact (tenant_id, fact_json, observed_at) VALUES ('ws-1', ?, ?)").use {
                it.setString(1, Json.encodeToString(CompanyFact.serializer(), fact)); it.setString(2, t0.toString()); it.executeUpdate()
            }
            c.prepareStatement("INSERT INTO finance_import_row (tenant_id, source_ref, row_json, imported_at) VALUES ('ws-1', 'import-1', ?, ?)").use {
                it.setString(1, row); it.setString(2, t0.toString()); it.executeUpdate()
            }
        }
        // The evidence id for that row is finance-row: followed by the SHA-256 of
        // sourceRef:lineNumber, here import-1:1.
        val sales = "finance-row:" + ExecutiveRecommendationValidator.sha256("import-1:1")
        // The answer makes one verified claim citing f-cash and one calculated claim bound to
        // calc1. calc1 is an INPUT_SUBTOTAL of the single 250 NZD input, stated as 250.00 at scale
        // 2. The remaining fields come from the hold example, after its empty calculations list.
        val answer = """{"contractVersion":"executive-recommendation-v2","claims":[
            {"id":"fact1","classification":"VERIFIED_FACT","text":"Cash at bank is 1000 NZD.","evidenceIds":["f-cash"],"calculationId":null,"decisionCritical":true},
            {"id":"sum1","classification":"CALCULATED_RESULT","text":"sales","evidenceIds":[],"calculationId":"calc1","decisionCritical":true}],
            "calculations":[{"id":"calc1","kind":"INPUT_SUBTOTAL","inputs":[{"name":"sales","value":"250","unit":"money","currency":"NZD","evidenceId":"$sales"}],
            "formula":"sales","statedResult":"250.00","resultUnit":"money","resultCurrency":"NZD","scale":2,"fxRates":[]}],""" +
            ExecutiveResponseContractText.HOLD_EXAMPLE.substringAfter("\"calculations\":[],")
        completed("wi-1", t0, answer)
        val snapshot = retrieval.forWorkItem("ws-1", Id("wi-1"), asOf, 365.days)
        // With both claims backed by stored evidence, this contract permits delivery.
        assertEquals(true, snapshot.recommendationContract?.permitsDelivery, snapshot.limitations.toString())
        assertEquals(listOf("Cash at bank is 1000 NZD."), snapshot.facts)
        // The calculated claim appears as an inference labelled as a supplied-input subtotal, not
        // as a fact.
        assertEquals(listOf("Supplied-input subtotal (coverage not established): 250.00 NZD"), snapshot.inferences)
    }

    @Test
    fun `a markdown output of an executive other than colter may carry the executive synthesis section`() {
        // Claims wi-1 first, because completing a QUEUED item is refused.
        val claimed = checkNotNull(repo.claimWorkItemForExecution(item("wi-1").id, setOf(QUEUED), t0, Id("run-wi-1")))
        val body = """
            # Decision
            Survey lapsed trials before changing onboarding.
            # Evidence
            FACT: 40 trials lapsed in December.
            INFERENCE: Onboarding friction drives most lapses.
            # Uncertainty and contradictions
            Unknowns: Why trials lapse.
            Conflict: NONE EVIDENCED
            Decision-changing evidence: Survey answers that name price.
            # Executive synthesis
            Trade-off: Speed against certainty.
            Resolution: Wait two weeks for answers.
            Company recommendation: Run the survey first.
            # Actions
            ## Action 1
            Owner: juno
            Action state: PROPOSED
            Recommendation: Survey lapsed trials.
            Approval Gate: None
            Specialist dependency: None
            Evidence needed: Survey answers.
            Success test: 30 answers.
            Failure condition: Fewer than 10 answers.
            # Authority and handoffs
            May do: Draft the survey.
            Refuses: Sending it without approval.
            Handoff: colter
        """.trimIndent()
        // Stored under the executive-v2-markdown-v1 contract rather than the recommendation
        // contract, with extra positional metadata and confidence MEDIUM.
        states.completeWithExecutiveOutput(claimed.id, ExecutiveOutputWrite("ws-1", Id("run-wi-1"), body, "executive-v2-markdown-v1", t0, 1,
            t0 - 1.days, t0, "observe-1", emptyList(), KnowledgeConfidence.MEDIUM))
        val snapshot = retrieval.forWorkItem("ws-1", Id("wi-1"), asOf, 365.days)
        assertEquals(AVAILABLE, snapshot.availability, snapshot.limitations.toString())
        // Other limitations may be present; only one that mentions the synthesis section would
        // fail this check.
        assertTrue(snapshot.limitations.none { "Executive synthesis" in it }, snapshot.limitations.toString())
    }

    @Test
    fun `a work item moves through the legal steps, keeping its reason, runs and tenant`() {
        val id = item("wi-1").id
        // A legal path that enters IN_PROGRESS three times: from QUEUED, after approval, and after
        // being queued again.
        val steps = listOf(IN_PROGRESS, AWAITING_APPROVAL, IN_PROGRESS, BLOCKED, QUEUED, IN_PROGRESS, COMPLETED)
        // The step index sets the timestamp and the run id, so entering IN_PROGRESS at indexes 0,
        // 2 and 5 appends run-0, run-2 and run-5.
        val seen = steps.mapIndexed { i, to ->
            when (to) {
                // The reason is kept on the BLOCKED step and cleared once the item is queued
                // again, as the checks on seen[3] and seen[4] show.
                BLOCKED -> states.transition(id, to, t0, blockedReason = "waiting on data")
                // The tenant-checked transition returns null on a mismatch, so !! asserts that
                // ws-1 owns the item.
                QUEUED -> states.transitionForTenant(id, "ws-1", to, t0)!!
                else -> states.transition(id, to, t0 + i.minutes, appendWorkerRunId = Id("run-$i").takeIf { to == IN_PROGRESS })
            }.also { assertEquals(it.status, repo.loadWorkItem(id)?.status) }
        }
        assertEquals(steps, seen.map { it.status })
        assertEquals(listOf("waiting on data", null), listOf(seen[3].blockedReason, seen[4].blockedReason))
        val done = repo.loadWorkItem(id)!!
        // startedAt stays at t0, the first IN_PROGRESS time, although the later entries happen
        // minutes after it.
        assertEquals(listOf("run-0", "run-2", "run-5") to t0, done.workerRunIds.map { it.value } to done.startedAt)
        // A call from a different tenant gets null and leaves the item QUEUED.
        assertNull(states.transitionForTenant(item("wi-2").id, "acme", IN_PROGRESS))
        assertEquals(QUEUED, repo.loadWorkItem(Id("wi-2"))?.status)
    }

    @Test
    fun `illegal moves are refused with both states and change nothing`() {
        val id = item("wi-1").id
        // Returns the from and to states carried by the refusal.
        fun refused(to: WorkItemStatus, reason: String? = null, target: Id = id) =
            assertFailsWith<IllegalWorkItemTransition> { states.transition(target, to, t0, blockedReason = reason) }.let { it.from to it.to }
        assertEquals(QUEUED to COMPLETED, refused(COMPLETED))
        // QUEUED to BLOCKED is also refused, here with a blank reason.
        assertEquals(QUEUED to BLOCKED, refused(BLOCKED, " "))
        // Completion with an output is refused while the item is QUEUED.
        assertFailsWith<IllegalWorkItemTransition> { states.completeWithExecutiveOutput(id, write(Id("run-1"), "body", t0)) }
        states.transition(id, IN_PROGRESS, t0)
        // Even in IN_PROGRESS, completion is refused when the output's tenant differs from the
        // item's.
        assertFailsWith<IllegalWorkItemTransition> { states.completeWithExecutiveOutput(id, write(Id("run-1"), "body", t0, tenant = "acme")) }
        states.transition(id, AWAITING_APPROVAL, t0)
        assertEquals(AWAITING_APPROVAL to COMPLETED, refused(COMPLETED))
        // CANCELLED is terminal: every other status is refused, even when a reason is given.
        states.transition(id, CANCELLED, t0)
        listOf(QUEUED, IN_PROGRESS, AWAITING_APPROVAL, BLOCKED, COMPLETED).forEach { assertEquals(CANCELLED to it, refused(it, "x")) }
        // The executor also declines the cancelled item, which keeps its status and has no stored
        // output.
        val result = executor.execute(id, "ws-1", "acct-1", now = t0)
        assertEquals("work item is already running or terminal", (result as WorkItemExecutorService.ExecutionResult.Blocked).reason)
        assertEquals(CANCELLED, repo.loadWorkItem(id)?.status)
        assertNull(repo.loadExecutiveOutputForWorkItemForTenant(id, "ws-1"))
        // An unknown id is refused with a null from state.
        assertEquals(null to IN_PROGRESS, refused(IN_PROGRESS, target = Id("nope")))
    }

    @Test
    fun `a stored output changed in the database is withheld as malformed`() {
        // Both outputs are stored intact; one body and one metadata column are then edited with
        // raw SQL.
        val body = completed("wi-1", t0)
        completed("wi-2", t0)
        // Editing the body text breaks its stored SHA-256.
        sql("UPDATE work_item SET executive_output_body = ? WHERE id = 'wi-1'", body.replace("EXPLICIT_GAP", "FORGED_GAP"))
        // Editing the evidence references leaves the body hash intact but breaks the envelope hash
        // over the metadata.
        sql("UPDATE work_item SET executive_output_evidence_refs = ? WHERE id = 'wi-2'", """["forged"]""")
        val bodyChanged = retrieval.forWorkItem("ws-1", Id("wi-1"), asOf, 365.days)
        val metadataChanged = retrieval.forWorkItem("ws-1", Id("wi-2"), asOf, 365.days)
        listOf(bodyChanged, metadataChanged).forEach {
            // Either edit withholds everything: the output is MALFORMED and INVALIDATED, with no
            // contract and no decision.
            assertEquals(listOf(MALFORMED, INVALIDATED, null, null), listOf(it.availability, it.freshness, it.recommendationContract, it.decision))
        }
        assertTrue("Persisted output SHA-256 does not match the output body." in bodyChanged.limitations, bodyChanged.limitations.toString())
        val envelope = "Persisted output envelope SHA-256 does not match its immutable metadata."
        assertTrue(envelope in metadataChanged.limitations, metadataChanged.limitations.toString())
        // History reports both edited items as MALFORMED as well.
        assertEquals(listOf(MALFORMED), retrieval.history("ws-1", "juno", asOf, 365.days).map { it.availability }.distinct())
    }

    @Test
    fun `an approval binding is consumed once, never twice, and not when expired or only requested`() {
        // Each binding is valid for ten minutes from t0 and is stored as soon as it is built.
        fun binding(id: String, state: ApprovalBindingState) = ApprovalBinding(
            id, "ws-1", "acct-1", "juno", "work-item-execute:IMPLEMENTATION", "wi-1", "action-hash", "content-hash", "reel-04-v1",
            t0, t0 + 10.minutes, "nonce-$id", ActionRiskClass.MATERIAL_INTERNAL, StepUpAuthStatus.NONE_REQUIRED, state,
        ).also { approvals.store(it) }
        val granted = binding("ap-1", GRANTED)
        // The first consume returns the binding marked with its run; the second, one minute later
        // and still within the window, gets null.
        assertEquals("run-1", approvals.consumeIfFresh(granted, t0, "run-1")?.consumedByActionRunId)
        assertNull(approvals.consumeIfFresh(granted, t0 + 1.minutes, "run-2"))
        assertEquals(CONSUMED to "run-1", approvals.find("ap-1")!!.let { it.state to it.consumedByActionRunId })
        val expiring = binding("ap-2", GRANTED)
        // At exactly the expiry instant the binding is no longer fresh.
        assertNull(approvals.consumeIfFresh(expiring, expiring.expiry, "run-3"))
        val requested = binding("ap-3", REQUESTED)
        // The store goes by its own stored state: a caller's copy that claims GRANTED does not
        // consume a REQUESTED binding.
        assertNull(approvals.consumeIfFresh(requested.copy(state = GRANTED), t0, "run-4"))
        // Refused consumes leave the stored states unchanged.
        assertEquals(listOf(GRANTED, REQUESTED), listOf("ap-2", "ap-3").map { approvals.find(it)?.state })
    }

    @Test
    fun `an executor built without a gate is refused by the default gate before any model runs`() {
        // Built without the entitlementGate argument, so the default gate applies.
        val ungated = WorkItemExecutorService(states, repo, approvals, { modelsAsked += it; models.resolve(it) })
        val result = ungated.execute(item("wi-1").id, "ws-1", "acct-1", now = t0)
        assertEquals("entitlement denied: NO_ENTITLEMENT_GATE", (result as WorkItemExecutorService.ExecutionResult.Blocked).reason)
        // The item is blocked and persisted before any model is resolved.
        assertEquals(BLOCKED to emptyList<String>(), repo.loadWorkItem(Id("wi-1"))!!.status to modelsAsked)
    }

    @Test
    fun `a decision plan in the execute body reaches the decision preparation`() {
        // A gate that allows everything and records nothing, so execution gets as far as decision
        // preparation.
        val allows = object : RuntimeEntitlementGate {
            override fun evaluate(tenantId: String, userId: String, executiveName: String, correlationId: String) = EntitlementGateDecision(true)
            override fun recordUsage(tenantId: String, userId: String, meter: String, quantity: Double, objectiveId: String, correlationId: String) = Unit
        }
        // Passes models::resolve directly, so modelsAsked is not touched in this test.
        routes(WorkItemExecutorService(states, repo, approvals, models::resolve, entitlementGate = allows)) {
            val id = post("/api/account/tenants/ws-1/executives/calder/work-items", churn).field("workItemId")
            val plan = """{"contractVersion":"executive-decision-intelligence-v1","financialMethodsVersion":"executive-financial-methods-v1",
                "tenantId":"ws-1","companyId":"ws-1","workItemId":"$id","executiveId":"calder","domain":"FINANCE","evidenceIds":["e-revenue"],
                "calculations":[],"assumptions":[],"materialUnknowns":[],"supplement":{"contractVersion":"executive-decision-assurance-v1",
                "tradeOffs":[],"commercialImplications":[],"commercialNotApplicableReason":null,"followUps":[]}}"""
            // The plan is nested under decisionPlan in the execute body. It cites e-revenue, which
            // this test never stores, and the block reason shows the plan reached decision
            // preparation.
            val executed = post("/api/account/tenants/ws-1/work-items/$id/execute", """{"decisionPlan":$plan}""")
            assertEquals("decision preparation blocked: DECISION_SOURCES_NOT_RETRIEVED", executed.field("reason"), executed.bodyAsText())
        }
    }
}
