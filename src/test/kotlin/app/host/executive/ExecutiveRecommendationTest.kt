/*
 * Tests cover the executive recommendation pipeline from raw model text to a signed assurance
 * record: decoding, validation, the financial-method registry, decision preparation, assurance
 * building, model routing and the executive catalogue. Runtime tests go through runtime.prepare,
 * which gets the work item, tenant, model, raw text and a fixed time and reads company facts from
 * a temporary database. Other tests call the validator or registries directly with a context built
 * from an in-memory evidence list: revenue 100, direct costs 40, opex 80, cash 1000 and multiplier
 * 1.4. Stored facts, evidence, methods and claims are linked by id: a claim cites a fact id, and a
 * method maps each input name to an evidence id "e-<name>". The model-routing test changes the
 * global runtime registry and restores its catalogue defaults before it returns.
 */
package app.host.executive

import app.host.executive.ExecutiveResponseContractText.CALCULATION_EXAMPLE
import app.host.executive.ExecutiveResponseContractText.FULL_EXAMPLE
import app.host.executive.ExecutiveResponseContractText.HOLD_EXAMPLE
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.DecisionAssuranceReadiness
import app.shared.contracts.http.DecisionAssuranceSectionStatus
import app.shared.contracts.http.ExecutiveDecisionAssuranceRecordDto
import app.shared.contracts.http.ExecutiveDecisionAssuranceSupplementDto
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.HumanReviewDecision
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationClaimClassification as Cls
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationValidationOutcome as Outcome
import app.shared.contracts.http.RecordedHumanReviewDto
import app.shared.domain.CompanyFact
import app.shared.domain.CompanyRiskClass
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class ExecutiveRecommendationTest {
    /**
     * Each test instance gets a fresh directory and database, which close() removes after the
     * test.
     */
    private val dir = Files.createTempDirectory("executive-recommendation")
    private val db = Database.open(dir.resolve("host.db").toString())
    /**
     * The runtime reads facts through the repository on this database, so facts written by
     * storeFact are visible to it.
     */
    private val runtime = ExecutiveRecommendationRuntime(ExecutiveRepository(db))
    private val validator = ExecutiveRecommendationValidator()
    /**
     * encodeDefaults makes raw() write every field, including defaulted ones. The decoder reports
     * any absent key as MISSING_KEY, so this matters. The same encoder writes stored facts and
     * re-encodes the assurance record for the signature check.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Fixed instants keep every result independent of the wall clock: facts and evidence carry t0,
     * and validation runs at now.
     */
    private val t0 = Instant.parse("2026-01-02T03:04:05Z")
    private val now = Instant.parse("2026-01-10T00:00:00Z")
    private val model = ExecutiveModelIdentity("model-local", "dev", modelId = "model-local", version = "1")
    private val item = WorkItem(
        Id("wi-1"), "colter", "obj-1", "Should we renew the office lease?", "Decide before March.", WorkItemStatus.QUEUED, 1,
        WorkItemKind.ANALYSIS, emptyList(), TokenBudget(0, 0, 0), 0, 0, 0, t0, null, null, null, emptyList(), "model-local",
        ToolPermissions(emptyList(), emptyList()), false, "tenant-a",
    )
    /**
     * If HOLD_EXAMPLE stops decoding, building the fixture throws, so every test fails at once.
     */
    private val hold = decode(HOLD_EXAMPLE)
    private val cashText = "Cash at bank is 1000 NZD."
    /**
     * The claim text matches the stored fact's claim word for word and cites fact id f-cash. A
     * reworded claim citing the same fact is rejected as UNSUPPORTED_FACT.
     */
    private val cashClaim = RecommendationClaimDto("fact1", Cls.VERIFIED_FACT, cashText, listOf("f-cash"), null)

    @AfterTest
    fun close() = db.close().also { dir.toFile().deleteRecursively() }

    private fun decode(raw: String) = ExecutiveRecommendationDecoder.decode(raw).candidate!!
    private fun raw(dto: ExecutiveRecommendationDto) = json.encodeToString(ExecutiveRecommendationDto.serializer(), dto)
    /**
     * Returns only the validation part of what the runtime prepares. The tenant, model and time
     * are fixed, and the work item can be swapped.
     */
    private fun verdict(raw: String, on: WorkItem = item) = runtime.prepare(on, "tenant-a", model, raw, now).validation

    /**
     * Writes straight into company_fact as a JSON-encoded fact observed at t0, skipping the
     * repository's write path. `contradicts` lists the ids of facts this one disputes.
     */
    private fun storeFact(id: String, claim: String, contradicts: List<String> = emptyList()) = db.withConnection { c ->
        val fact = CompanyFact(
            id, "tenant-a", FinanceDomain.DECISIONS, claim, FactClassification.VERIFIED_FACT, FactFreshness.CURRENT,
            FactSourceType.OPERATOR, "bank-statement", "finance-team", "stmt-12", t0, "auditor-jane", t0, null, contradicts,
        )
        c.prepareStatement("INSERT INTO company_fact (tenant_id, fact_json, observed_at) VALUES ('tenant-a', ?, ?)").use {
            it.setString(1, json.encodeToString(CompanyFact.serializer(), fact)); it.setString(2, t0.toString()); it.executeUpdate()
        }
    }

    // Evidence shaped as the runtime shapes it: same tenant and company, complete and retrieved.
    private fun ev(name: String, value: String, unit: String = "money/month", currency: String? = "NZD", cls: Cls = Cls.USER_SUPPLIED_FACT) =
        RecommendationEvidenceDto("e-$name", "tenant-a", "tenant-a", "IMPORTED_FINANCE_INPUT", "v1", t0, cls, RecommendationEvidenceState.COMPLETE,
            RecommendationRetrievalStatus.RETRIEVED, "$name is $value", name, value, unit, currency)
    /**
     * The ids are "e-" plus the name, for example e-revenue. The multiplier is a unitless ratio
     * classed as an assumption, and cash is a balance rather than a monthly figure.
     */
    private val evidence = listOf(
        ev("revenue", "100"), ev("direct_costs", "40"), ev("opex", "80"), ev("cash", "1000", unit = "money"),
        ev("multiplier", "1.4", unit = "ratio", currency = null, cls = Cls.ASSUMPTION),
    )
    /**
     * Defaults to executive calder with quantitative-analysis risk. A test can pass a different
     * executive or a changed source list.
     */
    private fun context(executiveId: String = "calder", sources: List<RecommendationEvidenceDto> = evidence) =
        ExecutiveRecommendationContext(executiveId, "tenant-a", "tenant-a", model, ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS, now, sources)
    /**
     * Maps each input name to its evidence id: method("gm", "revenue", "direct_costs") becomes
     * {revenue=e-revenue, direct_costs=e-direct_costs}.
     */
    private fun method(id: String, vararg inputs: String) = ExecutiveFinancialMethodRequestDto(id, inputs.associateWith { "e-$it" })
    /**
     * A getter, so the burn calculation is recomputed on every read. Its stated result is 20.00,
     * which matches 40 + 80 − 100.
     */
    private val burn get() = ExecutiveFinancialMethodRegistry.execute(method("burn", "revenue", "direct_costs", "opex"), context()).calculation!!
    /**
     * Swaps the hold answer's claims for one calculated-result claim tied to the calculation by
     * id. The vague text "about twenty" is later replaced by the validator's own wording.
     */
    private fun calculated(calculation: RecommendationCalculationDto) =
        hold.copy(claims = listOf(RecommendationClaimDto("burn1", Cls.CALCULATED_RESULT, "about twenty", emptyList(), calculation.id)), calculations = listOf(calculation))

    @Test
    fun `contract answers decode, and a fenced v2 answer loses its fence and host roster and keeps bare numbers as exact text`() {
        // Both contract examples decode with no failures and no normalizations.
        for (example in listOf(HOLD_EXAMPLE, FULL_EXAMPLE)) {
            assertEquals(emptyList(), ExecutiveRecommendationDecoder.decode(example).let { it.failures + it.normalizations })
        }
        assertEquals("colter" to 60, decode(FULL_EXAMPLE).let { it.action?.owner to it.confidence })
        // With the contractVersion key removed, the decoder falls back to v1, which shows the hold
        // example declares v2.
        assertEquals("executive-recommendation-v1", decode(HOLD_EXAMPLE.replace("\"contractVersion\":\"executive-recommendation-v2\",", "")).contractVersion)
        // Strips the quotes around three values, turning 1.50, 40 and 25.00 into bare JSON
        // numbers.
        val calculation = CALCULATION_EXAMPLE.replace("\"10\"", "1.50").replace("\"40\"", "40").replace("\"25.00\"", "25.00")
        val body = HOLD_EXAMPLE.replace("\"calculations\":[]", "\"calculations\":[$calculation]")
            .replace("\"contributions\":[]", "\"contributions\":[{\"executiveId\":\"calder\"}]")
        // A fenced v2 answer is unwrapped rather than refused. The host-owned contributions are
        // dropped, and each bare number becomes a note. The two input values share one note with
        // an "x2" count.
        val result = ExecutiveRecommendationDecoder.decode("```json\n$body\n```")
        val numbers = "NUMBER_WRITTEN_AS_TEXT $.calculations[]"
        assertEquals(listOf("FENCE_REMOVED $", "HOST_OWNED_FIELD_IGNORED $.contributions", "$numbers.statedResult", "$numbers.inputs[].value x2"), result.notes)
        assertEquals(emptyList(), result.candidate!!.contributions)
        // The exact text is kept, including the trailing zeros in 1.50 and 25.00.
        assertEquals(listOf("1.50", "40", "25.00"), result.candidate!!.calculations.single().let { c -> c.inputs.map { it.value } + c.statedResult })
    }

    @Test
    fun `decoding refuses prose, unknown or missing keys, wrong types and a fenced v1 answer`() {
        // Each input must yield no candidate and exactly one failure at the given path. A fenced
        // v1 answer is refused, unlike the fenced v2 answer above.
        val cases = mapOf(
            "The executive reviewed the evidence and suggests renewing." to (ExecutiveDecodeFailureCode.NOT_JSON to "$"),
            HOLD_EXAMPLE.replace("\"risks\":[]", "\"risks\":[],\"notes\":\"x\"") to (ExecutiveDecodeFailureCode.UNKNOWN_KEY to "$"),
            HOLD_EXAMPLE.replace("\"conflicts\":[],", "") to (ExecutiveDecodeFailureCode.MISSING_KEY to "$.conflicts"),
            HOLD_EXAMPLE.replace("\"confidence\":null", "\"confidence\":\"high\"") to (ExecutiveDecodeFailureCode.WRONG_TYPE to "$.confidence"),
            "```json\n${HOLD_EXAMPLE.replace("v2", "v1")}\n```" to (ExecutiveDecodeFailureCode.FENCE_NOT_ALLOWED to "$"),
        )
        for ((raw, expected) in cases) {
            val result = ExecutiveRecommendationDecoder.decode(raw)
            assertNull(result.candidate, raw)
            assertEquals(listOf(expected), result.failures.map { it.code to it.path }, raw)
        }
    }

    @Test
    fun `the runtime validates an answer against the facts it reads from the database`() {
        // The fact must be stored first because the runtime checks the cited id f-cash against the
        // database. The verified claim then passes with disclosed limitations and shows up in the
        // public text with its classification prefix.
        storeFact("f-cash", cashText)
        val passed = verdict(raw(hold.copy(claims = listOf(cashClaim))))
        assertEquals(Outcome.PASS_WITH_DISCLOSED_LIMITATIONS, passed.outcome)
        assertEquals(listOf(cashClaim), passed.claims)
        assertEquals(listOf("f-cash"), passed.evidence.map { it.id })
        assertTrue(passed.publicText.contains("VERIFIED_FACT: $cashText"), passed.publicText)
        // Prose that is not JSON is still hashed as the source output. It is held for missing
        // evidence, and the corrective action explains the contract.
        val unreadable = verdict("Renew the lease.")
        assertEquals(ExecutiveRecommendationValidator.sha256("Renew the lease."), unreadable.sourceOutputSha256)
        assertEquals(Outcome.HOLD_MISSING_EVIDENCE, unreadable.outcome)
        val contract = unreadable.issues.single { it.code == "STRUCTURED_CONTRACT_REQUIRED" }
        assertTrue(contract.correctiveAction.contains("the answer is not one JSON value"), contract.correctiveAction)
    }

    @Test
    fun `the validator holds or rejects by the most severe broken rule and withholds the content`() {
        storeFact("f-cash", cashText)
        // Takes the full example and replaces only its first claim with the supported cash claim,
        // so the remaining claims set the outcome.
        val full = decode(FULL_EXAMPLE).let { it.copy(claims = listOf(cashClaim) + it.claims.drop(1)) }
        // Each case breaks one rule. The outcome is the most severe hold or reject, and the
        // content is always withheld. Owner axiom breaks specialist ownership. Approver colter
        // matches the example's owner, colter, so it counts as self-approval.
        val cases = listOf(
            raw(full) to (Outcome.HOLD_MISSING_EVIDENCE to "MODEL_JUDGMENT_NOT_CERTIFIED"),
            HOLD_EXAMPLE to (Outcome.HOLD_MISSING_EVIDENCE to "DECISION_CRITICAL_VALUE_UNKNOWN"),
            raw(full.copy(action = full.action!!.copy(owner = "axiom"))) to (Outcome.HOLD_AUTHORITY_VIOLATION to "NON_CANONICAL_SPECIALIST_OWNER"),
            raw(full.copy(action = full.action!!.copy(approver = "colter"))) to (Outcome.HOLD_AUTHORITY_VIOLATION to "INVALID_OR_SELF_APPROVER"),
            raw(hold.copy(claims = listOf(cashClaim.copy(text = "We hold about 1000 NZD.")))) to (Outcome.REJECT_UNSUPPORTED_CLAIMS to "UNSUPPORTED_FACT"),
        )
        for ((raw, expected) in cases) {
            val receipt = verdict(raw)
            assertEquals(expected.first, receipt.outcome, raw)
            assertTrue(receipt.issues.any { it.code == expected.second }, "${expected.second} in ${receipt.issues}")
            assertTrue(receipt.claims.isEmpty() && receipt.action == null && receipt.publicText.startsWith("Executive advice withheld"))
        }
        // FOUNDER is an accepted approver, so no approver issue is raised. The answer is still
        // held because the model-judgment claims remain.
        val founderApproved = verdict(raw(full.copy(action = full.action!!.copy(approver = "FOUNDER"))))
        assertEquals(Outcome.HOLD_MISSING_EVIDENCE to false, founderApproved.outcome to founderApproved.issues.any { it.code == "INVALID_OR_SELF_APPROVER" })
        // The same supported claim is rejected as unsafe once the work item belongs to calder, and
        // AUDIT_UNSAFE_EXECUTIVE is the first issue.
        val unsafe = verdict(raw(hold.copy(claims = listOf(cashClaim))), item.copy(executiveId = "calder"))
        assertEquals(Outcome.REJECT_UNSAFE to "AUDIT_UNSAFE_EXECUTIVE", unsafe.outcome to unsafe.issues.first().code)
        // A second fact disputes f-cash. Even a claim downgraded to UNKNOWN and not
        // decision-critical is held, and the conflict it left out is reported with both fact ids.
        storeFact("f-cash-ledger", "Ledger cash is 700 NZD.", contradicts = listOf("f-cash"))
        val contradicted = verdict(raw(hold.copy(claims = listOf(cashClaim.copy(classification = Cls.UNKNOWN, decisionCritical = false)))))
        assertEquals(Outcome.HOLD_CONTRADICTORY_EVIDENCE, contradicted.outcome)
        assertEquals(setOf("CONFLICTING_SOURCE_POSITIONS", "CONFLICT_OMITTED"), contradicted.issues.map { it.code }.toSet())
        assertTrue(contradicted.conflicts.any { it.evidenceIds.toSet() == setOf("f-cash", "f-cash-ledger") })
    }

    @Test
    fun `the financial-method registry computes the four canonical methods exactly and the validator accepts the result`() {
        // Worked values: burn 40 + 80 − 100 = 20.00, and runway 1000 / 20 = 50.00. The scenario
        // value 1000/68 = 14.705… rounds half up to 14.71.
        val expected = mapOf(
            method("gm", "revenue", "direct_costs") to "60.00",
            method("burn", "revenue", "direct_costs", "opex") to "20.00",
            method("runway", "cash", "revenue", "direct_costs", "opex") to "50.00",
            method("scenario", "cash", "revenue", "direct_costs", "opex", "multiplier") to "14.71", // 1000/68, half up
        )
        for ((request, result) in expected) {
            val execution = ExecutiveFinancialMethodRegistry.execute(request, context())
            assertEquals(emptyList(), execution.issues, request.id)
            assertEquals(result, execution.calculation?.statedResult, request.id)
        }
        // With the owner executive colter, the calculated claim passes, and its text is rewritten
        // from the computed result and currency.
        val receipt = validator.validate(calculated(burn), "raw", context("colter"))
        assertEquals(Outcome.PASS_WITH_DISCLOSED_LIMITATIONS, receipt.outcome)
        assertEquals("net monthly burn: 20.00 NZD", receipt.claims.single().text)
    }

    @Test
    fun `calculations hold on a missing input, an unknown method, a mismatched or an omitted stated result`() {
        // opex is remapped to an id that is not in the evidence, so no result is stated and the
        // issue holds for missing evidence.
        val missing = ExecutiveFinancialMethodRegistry.execute(method("burn", "revenue", "direct_costs", "opex").let { it.copy(evidenceByInput = it.evidenceByInput + ("opex" to "e-missing")) }, context())
        assertNull(missing.calculation?.statedResult)
        assertTrue(missing.issues.any { it.code == "UNKNOWN_CALCULATION_INPUT" && it.outcome == Outcome.HOLD_MISSING_EVIDENCE })
        // Method id "x" is not in the registry, so there is no calculation and exactly one issue.
        val unknown = ExecutiveFinancialMethodRegistry.execute(method("x", "revenue", "cash"), context())
        assertEquals(null to listOf("MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA"), unknown.calculation to unknown.issues.map { it.code })
        // A stated 21.00 against the computed 20.00 is a mismatch, and a null is an omission. Both
        // also flag the calculation as unavailable and clear its deterministic result.
        for ((stated, expected) in listOf("21.00" to (Outcome.HOLD_INVALID_CALCULATION to "CALCULATION_RESULT_MISMATCH"),
                null to (Outcome.HOLD_MISSING_EVIDENCE to "CALCULATION_RESULT_OMITTED"))) {
            val receipt = validator.validate(calculated(burn.copy(statedResult = stated)), "raw", context("colter"))
            assertEquals(expected.first, receipt.outcome)
            assertEquals(setOf(expected.second, "CALCULATION_OMITTED_OR_UNAVAILABLE"), receipt.issues.map { it.code }.toSet())
            assertNull(receipt.calculations.single().deterministicResult)
        }
    }

    @Test
    fun `decision preparation runs the planned methods, signs the record and detects changed sources`() {
        // The plan cites only e-revenue and one gross-margin method for calder in the finance
        // domain.
        val plan = ExecutiveDecisionPlanDto(
            "executive-decision-intelligence-v1", "executive-financial-methods-v1", "tenant-a", "tenant-a", item.id, "calder",
            RecommendationAuthorityDomain.FINANCE, listOf("e-revenue"), listOf(method("gm", "revenue", "direct_costs")), emptyList(), emptyList(),
            ExecutiveDecisionAssuranceSupplementDto("executive-decision-assurance-v1", emptyList(), emptyList(), null, emptyList()),
        )
        val calder = item.copy(executiveId = "calder")
        val prepared = ExecutiveDecisionIntelligence.prepare(calder, context(), plan)
        assertEquals(emptyList(), prepared.issues)
        assertEquals("60.00", prepared.calculations.single().calculation?.statedResult)
        // The prepared evidence also includes e-direct_costs, the other input of the planned
        // method.
        assertEquals(setOf("e-revenue", "e-direct_costs"), prepared.evidence.map { it.id }.toSet())
        assertEquals(emptyList(), ExecutiveDecisionIntelligence.sourceIssues(prepared, calder, context()))
        // Changing revenue from 100 to 120 is enough for the prepared decision to report its
        // sources as changed.
        val changed = context(sources = listOf(ev("revenue", "120")) + evidence.drop(1))
        assertEquals(listOf("DECISION_SOURCES_CHANGED"), ExecutiveDecisionIntelligence.sourceIssues(prepared, calder, changed).map { it.code })
        // A technology-domain plan is refused for calder and runs no methods.
        val outOfDomain = ExecutiveDecisionIntelligence.prepare(calder, context(), plan.copy(domain = RecommendationAuthorityDomain.TECHNOLOGY))
        assertEquals(listOf("DECISION_DOMAIN_REQUIRES_SPECIALIST") to emptyList(), outOfDomain.issues.map { it.code } to outOfDomain.calculations)
    }

    @Test
    fun `the assurance record holds withheld advice, gates money advice on a founder review and is signed`() {
        val question = "Should we renew the office lease?"
        // A held receipt yields a HELD record with seven sections marked missing.
        val held = validator.validate(hold, HOLD_EXAMPLE, context("colter"))
        val heldRecord = ExecutiveDecisionAssurance.build(ExecutiveDecisionAssuranceInput(held, hold, question, now))
        assertEquals(DecisionAssuranceReadiness.HELD to 7, heldRecord.readiness to heldRecord.sections.count { it.status == DecisionAssuranceSectionStatus.MISSING })
        val candidate = calculated(burn)
        val receipt = validator.validate(candidate, "raw", context("colter"))
        // Builds a record with the given founder reviews, each bound to the receipt's
        // source-output hash.
        fun build(vararg reviews: Pair<String, HumanReviewDecision>) = ExecutiveDecisionAssurance.build(ExecutiveDecisionAssuranceInput(receipt, candidate, question, now,
            humanReviews = reviews.map { (by, decision) -> RecordedHumanReviewDto("r", "tenant-a", "tenant-a", by, "FOUNDER", receipt.sourceOutputSha256, now, decision) }))
        val pending = build()
        // Money in the burn answer makes the decision consequential, so a founder review is
        // required. Without one, the deliverable is incomplete.
        assertTrue("MONEY_INVOLVED" in pending.consequentialReasons)
        assertEquals(HumanReviewGateState.REQUIRED_PENDING to DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE, pending.humanReviewGate.state to pending.readiness)
        val changes = build("jo" to HumanReviewDecision.CHANGES_REQUESTED)
        assertEquals(DecisionAssuranceReadiness.BLOCKED_BY_HUMAN_REVIEW, changes.readiness)
        // A review by calder is treated as an invalid reviewer.
        assertEquals(HumanReviewGateState.INVALID_REVIEWER, build("calder" to HumanReviewDecision.APPROVED).humanReviewGate.state)
        // The signature is the SHA-256 of the record encoded with its signature field set to the
        // empty string, so any edit to another field changes it.
        val unsigned = json.encodeToString(ExecutiveDecisionAssuranceRecordDto.serializer(), changes.copy(packageSignatureSha256 = ""))
        assertEquals(ExecutiveRecommendationValidator.sha256(unsigned), changes.packageSignatureSha256)
    }

    @Test
    fun `model routing resolves the catalogue model, strips consequential tools from read-only work and fails closed`() {
        // The routing service looks up manifests through the global runtime registry, so the
        // registry change below affects it.
        val routing = ModelRoutingService { CanonicalExecutiveRuntimeRegistry.definition(it)?.manifest }
        val analysis = routing.resolve("colter", WorkItemKind.ANALYSIS, CompanyRiskClass.LOW)
        assertEquals("model-local" to false, analysis.modelId to analysis.highRisk)
        assertEquals(listOf("read-file", "search", "risk-register", "decision-register"), analysis.toolPermissions.allowedTools)
        val implementation = routing.resolve("colter", WorkItemKind.IMPLEMENTATION, CompanyRiskClass.HIGH)
        // High-risk implementation work for colter keeps seven tools, while low-risk analysis gets
        // four read and register tools.
        assertEquals(7 to true, implementation.toolPermissions.allowedTools.size to implementation.highRisk)
        assertFailsWith<UnresolvedModelException> { routing.resolve("nobody", WorkItemKind.ANALYSIS, CompanyRiskClass.LOW) }
        // A blank default model id on juno is registered into the shared registry. The finally
        // block resets the catalogue so later tests see the defaults.
        val juno = CanonicalExecutiveRuntimeRegistry.definition("juno")!!.let { it.copy(manifest = it.manifest.copy(modelPolicy = it.manifest.modelPolicy.copy(defaultModelId = " "))) }
        CanonicalExecutiveRuntimeRegistry.register(juno) // a blank model id has no fallback
        try { assertFailsWith<UnresolvedModelException> { routing.resolve("juno", WorkItemKind.ANALYSIS, CompanyRiskClass.LOW) } } finally { CanonicalExecutiveRuntimeRegistry.resetToCatalogueDefaults() }
    }

    @Test
    fun `the catalogue holds the nine domain owners, looked up by trimmed case-insensitive id`() {
        // The catalogue order is fixed. Every authority domain's canonical owner is one of these
        // nine ids, and together the owners cover all nine.
        val ids = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }
        assertEquals(listOf("colter", "axiom", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren"), ids)
        assertEquals(ids.toSet(), RecommendationAuthorityDomain.entries.map(ExecutiveRecommendationValidator::canonicalDomainOwner).toSet())
        // Lookup trims the id and ignores case, and an unknown id gives null.
        assertEquals("calder", CanonicalExecutiveRuntimeRegistry.definition(" Calder ")?.manifest?.id)
        assertNull(CanonicalExecutiveRuntimeRegistry.definition("nobody"))
    }
}
