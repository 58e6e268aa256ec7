package app.host.executive

import app.shared.contracts.http.DecisionAssuranceSectionStatus
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveFinancialMethodExecutionDto
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationValidationIssueDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.domain.WorkItem

import java.math.BigDecimal

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Prepares a governed reasoning frame for an Executive recommendation and
 * reviews the generated answer against it. It does not turn language into
 * business fact: missing evidence, material unknowns and conflicting sources
 * deterministically stop delivery.
 */
object ExecutiveDecisionIntelligence {
    /**
     * One serializer instance, which also writes default-valued fields, produces the JSON used for
     * the record hash, the prompt payload and the plan size limit, so all three see the same text.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Shared by prepare and sourceIssues for evidence-currency checks and source-conflict
     * detection, so a preparation and its later re-check judge sources the same way.
     */
    private val validator = ExecutiveRecommendationValidator()
    private val assumptionKinds = setOf(
        RecommendationClaimClassification.ASSUMPTION,
        RecommendationClaimClassification.ESTIMATE,
        RecommendationClaimClassification.HYPOTHESIS,
    )

    /**
     * An oversized plan, an empty or overlong question, or too many references throws instead of
     * producing a record. Every other problem is added to issues, so the caller gets one hashed
     * record that lists all of them together.
     */
    fun prepare(item: WorkItem, context: ExecutiveRecommendationContext, plan: ExecutiveDecisionPlanDto): ExecutiveDecisionPreparationDto {
        require(boundedPlan(plan)) { "Decision preparation exceeds its bounded contract" }
        // Blank parts are dropped before joining, so title "Pricing" with a blank description
        // gives "Pricing". sourceIssues rebuilds the question the same way and compares it
        // exactly.
        val question = listOf(item.title, item.description).filter { it.isNotBlank() }.joinToString("\n")
        // Throws when both title and description are blank, or when the joined text is longer than
        // 8,192 characters.
        require(question.isNotBlank() && question.length <= 8_192) { "A bounded host-owned business question is required" }
        val issues = mutableListOf<RecommendationValidationIssueDto>()
        // Versions are compared as exact strings. Any other value for any of the three contracts
        // is recorded as unsafe.
        if (plan.contractVersion != "executive-decision-intelligence-v1" ||
            plan.financialMethodsVersion != "executive-financial-methods-v1" ||
            plan.supplement.contractVersion != "executive-decision-assurance-v1"
        ) {
            issues += RecommendationValidationIssueDto(
                "DECISION_PLAN_VERSION_UNSUPPORTED",
                RecommendationValidationOutcome.REJECT_UNSAFE,
                "Use the supported reasoning and method contracts; no version fallback is permitted.",
            )
        }
        // Scope also requires the context's companyId to equal its tenantId, and the item's
        // Executive to be registered. When scope fails, evidence and founder decisions become
        // empty and conflicts are not computed, so an out-of-scope context contributes no data.
        val scoped = item.tenantId == context.tenantId && context.companyId == context.tenantId &&
            plan.tenantId == context.tenantId && plan.companyId == context.companyId &&
            plan.workItemId == item.id && plan.executiveId == item.executiveId &&
            context.executiveId == item.executiveId &&
            ExecutiveOutputExecutiveRegistry.definitions.any { it.id == item.executiveId }
        if (!scoped) {
            issues += RecommendationValidationIssueDto(
                "DECISION_PLAN_SCOPE_MISMATCH",
                RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                "Bind the proposed plan to this exact business, Executive and work item.",
            )
        }
        // The plan's domain must map to this item's own Executive; otherwise the item is held for
        // the specialist who owns that domain.
        if (ExecutiveRecommendationValidator.canonicalDomainOwner(plan.domain) != item.executiveId) {
            issues += RecommendationValidationIssueDto(
                "DECISION_DOMAIN_REQUIRES_SPECIALIST",
                RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                "Escalate to the registered domain owner; the plan cannot grant specialist authority.",
            )
        }
        // Checks every evidence entry in the context, not only the referenced ones. Two entries
        // that share an id are flagged rather than resolved by picking one.
        if (context.evidence.map(RecommendationEvidenceDto::id).distinct().size != context.evidence.size) {
            issues += RecommendationValidationIssueDto(
                "DUPLICATE_AUTHORITY_SOURCE",
                RecommendationValidationOutcome.REJECT_UNSAFE,
                "Resolve duplicate authority identifiers rather than selecting one source.",
            )
        }
        // Assumption ids are collected for the duplicate check below, and their evidenceIds also
        // join the referenced sources.
        val assumptionIds = plan.assumptions.map(RecommendationClaimDto::id)
        // Gathers every source id the plan relies on: direct evidence ids, the evidence mapped to
        // calculation inputs, and assumption evidence. The same id may appear in more than one of
        // these lists; only repeats inside a single plan list are flagged below.
        val allReferences = plan.evidenceIds + plan.calculations.flatMap { calculation ->
            calculation.evidenceByInput.values
        } + plan.assumptions.flatMap { assumption -> assumption.evidenceIds }
        // Only calculation ids are checked for uniqueness here; the ids inside evidenceByInput are
        // covered by the source retrieval check.
        val calculationIds = plan.calculations.map { it.id }
        if (plan.evidenceIds.distinct().size != plan.evidenceIds.size ||
            calculationIds.distinct().size != calculationIds.size ||
            assumptionIds.distinct().size != assumptionIds.size
        ) {
            issues += RecommendationValidationIssueDto(
                "DUPLICATE_DECISION_PLAN_IDENTIFIER",
                RecommendationValidationOutcome.REJECT_UNSAFE,
                "Use unique source, calculation and assumption identifiers.",
            )
        }
        // The set collapses repeats. For example, evidenceIds [a, b] plus a calculation input
        // mapped to a gives {a, b}. More than 256 distinct ids throws.
        val references = allReferences.toSet()
        require(references.size <= 256) { "Decision preparation references too many sources" }
        // Only referenced sources owned by this tenant and company are kept. Unreferenced context
        // evidence never enters the record.
        val evidence = if (scoped) context.evidence.filter {
            it.id in references &&
                it.tenantId == context.tenantId && it.companyId == context.companyId
        } else emptyList()
        // All founder decisions in the context are carried over unfiltered when scoped;
        // sourceIssues later compares them, in order, with the current list.
        val decisions = if (scoped) context.founderDecisions else emptyList()
        require(boundedData(evidence, decisions)) { "Decision preparation source data exceeds its bounded contract" }
        // The retrieved ids must equal the referenced set. With references {a, b} and only a
        // retrieved, the plan is held. An empty reference set is held too, so a plan with no
        // sources cannot proceed.
        if (references.isEmpty() || evidence.map(RecommendationEvidenceDto::id).toSet() != references) {
            issues += RecommendationValidationIssueDto(
                "DECISION_SOURCES_NOT_RETRIEVED",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                "Retrieve the explicitly requested authorised sources; denied or missing values cannot become defaults.",
            )
        }
        // Adds one issue per invalid source. Identical issues are merged by the distinct() call
        // when the record is built.
        evidence.forEach { source ->
            if (!validator.validEvidence(source, context)) issues += RecommendationValidationIssueDto(
                "DECISION_SOURCE_NOT_CURRENT",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                "Complete, refresh or resolve the requested evidence before using it.",
            )
        }
        // Each assumption needs an id and text of at most 8,192 characters, one of the allowed
        // classifications, and no calculationId, so it cannot pose as a computed result.
        plan.assumptions.forEach { assumption ->
            if (
                assumption.id.isBlank() ||
                assumption.text.isBlank() || assumption.text.length > 8_192 ||
                assumption.classification !in assumptionKinds || assumption.calculationId != null
            ) issues += RecommendationValidationIssueDto(
                "DECISION_ASSUMPTION_INVALID",
                RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS,
                "Keep assumptions, estimates and hypotheses distinct from facts and calculations.",
            )
        }
        // Rejects blank or overlong unknowns. The next check holds on any unknown at all, so a
        // plan listing unknowns always carries an issue and never runs calculations.
        if (plan.materialUnknowns.any { it.isBlank() || it.length > 8_192 }) issues += RecommendationValidationIssueDto(
            "DECISION_UNKNOWN_INVALID", RecommendationValidationOutcome.REJECT_UNSAFE,
            "Record bounded, explicit material unknowns.",
        )
        if (plan.materialUnknowns.isNotEmpty()) issues += RecommendationValidationIssueDto(
            "DECISION_MATERIAL_UNKNOWNS", RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
            "Resolve the recorded material unknowns before an answer relies on them.",
        )
        // Conflicts are looked up only among the referenced ids and only when scoped.
        val conflicts = if (scoped) validator.sourceConflicts(context, references) else emptyList()
        if (conflicts.isNotEmpty()) issues += RecommendationValidationIssueDto(
            "DECISION_CONFLICTING_EVIDENCE", RecommendationValidationOutcome.HOLD_CONTRADICTORY_EVIDENCE,
            "Resolve conflicting source positions without discarding the disagreement.",
        )
        // Calculations run only when no issue has been recorded so far.
        val calculations = if (issues.isEmpty()) plan.calculations.map { ExecutiveFinancialMethodRegistry.execute(it, context) } else emptyList()
        // Each execution result is kept in the record, and any problems a method reports join the
        // plan-level issues.
        issues += calculations.flatMap(ExecutiveFinancialMethodExecutionDto::issues)
        // The hash field starts empty so that the hash covers every other field. hash() also
        // blanks that field, so recomputing it from the finished record gives the same digest.
        val unsigned = ExecutiveDecisionPreparationDto(
            plan = plan,
            businessQuestion = question,
            evidence = evidence,
            founderDecisions = decisions,
            calculations = calculations,
            conflicts = conflicts,
            issues = issues.distinct(),
            preparedAt = context.now,
            recordSha256 = "",
        )
        // The returned record carries a SHA-256 of its own JSON with an empty hash field. Any
        // later change to any field breaks the comparison in sourceIssues.
        return unsigned.copy(recordSha256 = hash(unsigned))
    }

    /**
     * Re-checks a stored preparation against the current work item and context. If the bounds fail
     * it returns at once. Otherwise it gathers integrity, source-freshness and blocked-state
     * issues, and rebuilds the record only when none were found.
     */
    fun sourceIssues(preparation: ExecutiveDecisionPreparationDto, item: WorkItem, context: ExecutiveRecommendationContext): List<RecommendationValidationIssueDto> {
        val issues = mutableListOf<RecommendationValidationIssueDto>()
        if (!boundedPlan(preparation.plan) || !boundedData(preparation.evidence, preparation.founderDecisions)) {
            issues += RecommendationValidationIssueDto(
                "DECISION_PREPARATION_UNBOUNDED", RecommendationValidationOutcome.REJECT_UNSAFE,
                "Restore the bounded decision preparation contract.",
            )
            return issues
        }
        // A recomputed hash that differs reveals edited content. A preparedAt later than the
        // context's now is also rejected, as is any change in work item, Executive, tenant,
        // company or question text.
        if (preparation.contractVersion != "executive-decision-intelligence-v1" ||
            preparation.recordSha256 != hash(preparation) || preparation.preparedAt > context.now ||
            preparation.plan.workItemId != item.id || preparation.plan.executiveId != item.executiveId ||
            preparation.plan.tenantId != context.tenantId || preparation.plan.companyId != context.companyId ||
            item.tenantId != context.tenantId ||
            preparation.businessQuestion != listOf(item.title, item.description).filter { it.isNotBlank() }.joinToString("\n")
        ) issues += RecommendationValidationIssueDto(
            "DECISION_PREPARATION_INTEGRITY_FAILED", RecommendationValidationOutcome.REJECT_UNSAFE,
            "Restore the authentic, exact-work-item decision preparation.",
        )
        // Each stored source must match exactly one current context entry with identical content.
        // singleOrNull yields null for zero or for two matches, so both count as changed. Founder
        // decisions must match in content and order, and conflicts are recomputed over the stored
        // ids.
        val sourcesChanged = preparation.evidence.any { source ->
            context.evidence.filter { it.id == source.id }.singleOrNull() != source ||
                !validator.validEvidence(source, context)
        } || preparation.founderDecisions != context.founderDecisions ||
            validator.sourceConflicts(context, preparation.evidence.map(RecommendationEvidenceDto::id).toSet()).isNotEmpty()
        if (sourcesChanged) issues += RecommendationValidationIssueDto(
            "DECISION_SOURCES_CHANGED", RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
            "Create a new preparation against current evidence and decisions; do not replay old source authority.",
        )
        // A preparation whose own state forbids generation cannot be reused, even if its sources
        // are unchanged.
        if (!preparation.permitsGeneration) issues += RecommendationValidationIssueDto(
            "DECISION_PREPARATION_WAS_BLOCKED", RecommendationValidationOutcome.REJECT_UNSAFE,
            "A blocked preparation cannot become a generated decision.",
        )
        // Rebuilds the record with now set to preparedAt, so a stored record that still matches
        // its methods and sources reproduces the same timestamp and hash. The financial methods
        // run again against the current context, and any difference in any field fails the
        // equality check.
        if (issues.isEmpty() && prepare(item, context.copy(now = preparation.preparedAt), preparation.plan) != preparation) {
            issues += RecommendationValidationIssueDto(
                "DECISION_PREPARATION_NOT_REPRODUCIBLE", RecommendationValidationOutcome.REJECT_UNSAFE,
                "Restore the preparation derived from the actual methods and authoritative sources.",
            )
        }
        return issues
    }

    /**
     * Fixed instructions are followed by the full JSON of the preparation, including its issues,
     * conflicts and hash. The model therefore sees exactly what was checked.
     */
    fun prompt(preparation: ExecutiveDecisionPreparationDto): String = buildString {
        appendLine("Governed decision preparation. This is not independent business-judgment acceptance or approval.")
        appendLine("Use the supplied deterministic calculations unchanged. Do not invent absent facts, financial totals, FX or approvals.")
        appendLine("Explain method suitability, commercial alternatives, risks, limitations and measurable follow-up.")
        appendLine("Keep the listed assumptions explicitly non-factual. Exact arithmetic does not establish complete ledger coverage.")
        append(json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), preparation)).appendLine()
    }

    /**
     * Combines the source checks with checks on the candidate answer, then builds the assurance
     * record twice. The first build only informs the checks; the second reflects the final
     * outcome.
     */
    fun review(
        preparation: ExecutiveDecisionPreparationDto,
        item: WorkItem,
        context: ExecutiveRecommendationContext,
        candidate: ExecutiveRecommendationDto?,
        receipt: ExecutiveRecommendationValidationDto,
        now: Instant,
    ): ExecutiveDecisionReview {
        val issues = sourceIssues(preparation, item, context).toMutableList()
        // Only executions that produced a calculation count as planned. A failed method leaves
        // nothing the candidate must preserve.
        val planned = preparation.calculations.mapNotNull(ExecutiveFinancialMethodExecutionDto::calculation)
        if (candidate != null) {
            // The candidate's calculation ids must be exactly the planned set; an extra or a
            // missing calculation both hold.
            if (candidate.calculations.map(RecommendationCalculationDto::id).toSet() != planned.map(RecommendationCalculationDto::id).toSet()) {
                issues += RecommendationValidationIssueDto("DECISION_CALCULATIONS_CHANGED", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Preserve the planned methods; new calculations require a new source-bound plan.")
            }
            planned.forEach { expected ->
                val actual = candidate.calculations.singleOrNull { it.id == expected.id }
                if (actual == null || !sameCalculation(actual, expected)) {
                    issues += RecommendationValidationIssueDto("DECISION_CALCULATION_NOT_PRESERVED", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Preserve the host's method, inputs, units, precision and computed answer.")
                }
                // Each planned calculation must be cited by at least one claim classified
                // CALCULATED_RESULT with its id.
                if (candidate.claims.none { it.classification == RecommendationClaimClassification.CALCULATED_RESULT && it.calculationId == expected.id }) {
                    issues += RecommendationValidationIssueDto("DECISION_CALCULATION_NOT_EXPLAINED", RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, "Include a source-linked calculated claim for each decision calculation.")
                }
            }
            // containsAll relies on equality of the whole claim, so any change to an assumption's
            // text, classification or evidence counts as not preserved.
            if (!candidate.claims.containsAll(preparation.plan.assumptions)) {
                issues += RecommendationValidationIssueDto("DECISION_ASSUMPTIONS_NOT_PRESERVED", RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS, "Preserve the explicit assumption classifications and their limitations.")
            }
        }
        // Built from the generator's own receipt, before these issues are applied, to judge
        // section completeness and the human review gate.
        val preliminary = ExecutiveDecisionAssurance.build(
            ExecutiveDecisionAssuranceInput(receipt, candidate, preparation.businessQuestion, now, item.objectiveId, preparation.plan.supplement, hostConsequentialReasons = listOf("GOVERNED_DECISION_PREPARATION")),
        )
        // Incomplete or missing sections only add a hold when the receipt would otherwise permit
        // delivery.
        if (receipt.permitsDelivery && preliminary.sections.any { it.status == DecisionAssuranceSectionStatus.PARTIAL || it.status == DecisionAssuranceSectionStatus.MISSING }) {
            issues += RecommendationValidationIssueDto("DECISION_BRIEF_INCOMPLETE", RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE, "Complete the existing eight-section decision assurance record; narrative presence is not verified business judgment.")
        }
        // Any gate state other than NOT_REQUIRED or SATISFIED holds the output, whatever the plan
        // says.
        if (preliminary.humanReviewGate.state != HumanReviewGateState.NOT_REQUIRED && preliminary.humanReviewGate.state != HumanReviewGateState.SATISFIED) {
            issues += RecommendationValidationIssueDto("DECISION_OUTPUT_REVIEW_REQUIRED", RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION, "Authenticated Founder review of this exact output is required. A plan or pre-execution approval cannot satisfy it.")
        }
        // The final outcome is the most restrictive among the receipt's outcome and every issue
        // found here.
        val outcome = ExecutiveRecommendationValidator.mostRestrictive(listOf(receipt.outcome) + issues.map(RecommendationValidationIssueDto::outcome))
        // When the outcome blocks delivery, the generated text is replaced by a notice that names
        // the outcome, so withheld advice is never exposed.
        val reviewed = receipt.copy(
            outcome = outcome,
            issues = (receipt.issues + issues).distinct(),
            publicText = if (outcome.permitsDelivery) receipt.publicText else "Executive advice withheld: ${outcome.name}. Complete current evidence and independent output review.",
        )
        // Rebuilt from the reviewed receipt so the returned assurance matches the combined outcome
        // and issues.
        val assurance = ExecutiveDecisionAssurance.build(
            ExecutiveDecisionAssuranceInput(reviewed, candidate, preparation.businessQuestion, now, item.objectiveId, preparation.plan.supplement, hostConsequentialReasons = listOf("GOVERNED_DECISION_PREPARATION")),
        )
        return ExecutiveDecisionReview(reviewed, assurance)
    }

    /**
     * Formulas are compared with whitespace removed, so "a + b" matches "a+b". Inputs are matched
     * by name, and each value is compared numerically together with its evidence, unit and
     * currency.
     */
    private fun sameCalculation(actual: RecommendationCalculationDto, expected: RecommendationCalculationDto): Boolean =
        actual.id == expected.id && actual.kind == expected.kind && actual.scale == expected.scale &&
            actual.formula.filterNot(Char::isWhitespace) == expected.formula.filterNot(Char::isWhitespace) &&
            actual.resultUnit == expected.resultUnit && actual.resultCurrency == expected.resultCurrency &&
            actual.fxRates == expected.fxRates && actual.inputs.size == expected.inputs.size &&
            actual.inputs.map(RecommendationCalculationInputDto::name).toSet() == expected.inputs.map(RecommendationCalculationInputDto::name).toSet() &&
            expected.inputs.all { input ->
                actual.inputs.singleOrNull { it.name == input.name }?.let {
                    it.evidenceId == input.evidenceId && it.unit == input.unit && it.currency == input.currency && sameNumber(it.value, input.value)
                } == true
            } && sameNumber(actual.statedResult, expected.statedResult)

    /**
     * Both values must parse, otherwise the result is false, so two null results never match.
     * compareTo ignores scale, so "1.50" equals "1.5".
     */
    private fun sameNumber(left: String?, right: String?): Boolean { val a = left.decimal() ?: return false; val b = right.decimal() ?: return false; return a.compareTo(b) == 0 }
    /**
     * Accepts only plain decimals of at most 128 characters, with an optional leading minus.
     * Values such as "+1", ".5" or "1e3" yield null.
     */
    private fun String?.decimal(): BigDecimal? = this?.takeIf { it.length <= 128 && it.matches(Regex("-?[0-9]+(?:\\.[0-9]+)?")) }?.toBigDecimalOrNull()
    /**
     * The hash field is blanked before encoding, so the digest does not depend on itself.
     */
    private fun hash(record: ExecutiveDecisionPreparationDto): String = ExecutiveRecommendationValidator.sha256(
        json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), record.copy(recordSha256 = "")),
    )

    /**
     * Enforces item counts plus a 131,072-character limit on the serialized plan. prepare throws
     * on failure; sourceIssues records an unsafe issue instead.
     */
    private fun boundedPlan(plan: ExecutiveDecisionPlanDto): Boolean =
        plan.evidenceIds.size <= 256 && plan.calculations.size <= 32 && plan.assumptions.size <= 32 &&
            plan.materialUnknowns.size <= 32 && plan.supplement.tradeOffs.size <= 32 &&
            plan.supplement.commercialImplications.size <= 32 && plan.supplement.followUps.size <= 32 &&
            json.encodeToString(ExecutiveDecisionPlanDto.serializer(), plan).length <= 131_072

    /**
     * Caps both lists at 256 entries and bounds every string field. A null field counts as length
     * zero.
     */
    private fun boundedData(evidence: List<RecommendationEvidenceDto>, decisions: List<RecordedFounderDecisionDto>): Boolean =
        evidence.size <= 256 && decisions.size <= 256 &&
            evidence.all {
                // Field limits: 512 characters for identifiers and subjects, 8,192 for statements,
                // 128 for values, 32 for units and 3 for currency.
                it.id.length <= 512 && it.sourceType.length <= 512 && it.sourceVersion.length <= 512 &&
                    it.subject.length <= 512 && it.statement.length <= 8_192 &&
                    (it.value ?: "").length <= 128 && (it.unit ?: "").length <= 32 && (it.currency ?: "").length <= 3 &&
                    it.contradictoryEvidenceIds.size <= 256 && it.contradictoryEvidenceIds.all { id -> id.length <= 512 } &&
                    // An optional source lineage must use the supported contract and stay bounded.
                    it.sourceLineage?.let { lineage ->
                        lineage.contractVersion == "executive-source-lineage-v1" &&
                            (lineage.sourceReference ?: "").length <= 512 &&
                            (lineage.sourceLocator ?: "").length <= 512 &&
                            (lineage.reportingPeriod ?: "").length <= 128 &&
                            lineage.lineNumber?.let { line -> line > 0 } != false
                    } != false
            } && decisions.all {
                // Founder decisions are bounded on id, evidence id, subject and decision text
                // only.
                it.id.length <= 512 && it.evidenceId.length <= 512 &&
                    it.subject.length <= 512 && it.decision.length <= 8_192
            }

}
