package app.host.executive

import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationContract
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationValidationIssueDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedFounderDecisionStatus
import java.util.Locale

class ExecutiveRecommendationValidator {
    companion object {
        // Executives whose advice stays withheld until their critical failures pass independent retesting.
        private val UNSAFE_EXECUTIVES = setOf("finance-executive")

        private val JUDGMENT_RISKS = setOf(
            ExecutiveModelUseRisk.RECOMMENDATION,
            ExecutiveModelUseRisk.SECURITY,
            ExecutiveModelUseRisk.FINANCE,
            ExecutiveModelUseRisk.LEGAL_OR_COMPLIANCE,
            ExecutiveModelUseRisk.FOUNDER_DECISION
        )

        /**
         * Rank used to pick the overall outcome from all issues; a higher number is more severe.
         * Every outcome value must appear here, because getValue throws on a missing key.
         */
        private val PRIORITY = mapOf(
            RecommendationValidationOutcome.PASS to 0,
            RecommendationValidationOutcome.PASS_WITH_DISCLOSED_LIMITATIONS to 1,
            RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE to 2,
            RecommendationValidationOutcome.HOLD_UNCERTAIN_VALUES to 2,
            RecommendationValidationOutcome.HOLD_CONTRADICTORY_EVIDENCE to 2,
            RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT to 3,
            RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION to 3,
            RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS to 4,
            RecommendationValidationOutcome.REJECT_UNSAFE to 5
        )
    }

    /**
     * Validates a candidate recommendation against the evidence, model attestations and recorded
     * Founder decisions in `context`.
     */
    fun validate(
        candidate: ExecutiveRecommendationDto?,
        rawOutput: String,
        context: ExecutiveRecommendationContext
    ): ExecutiveRecommendationValidationDto {
        val issues = mutableListOf<RecommendationValidationIssueDto>()
        val limitations = mutableListOf<String>()
        // Duplicate evidence ids are rejected outright, because associateBy below keeps only the
        // last record for each id and would silently drop the others.
        val duplicateEvidenceIds = context.evidence.map { it.id }.let { ids -> ids.size != ids.distinct().size }
        if (duplicateEvidenceIds) {
            validateIssue(
                issues,
                "DUPLICATE_AUTHORITY_SOURCE",
                RecommendationValidationOutcome.REJECT_UNSAFE,
                "Resolve duplicate authoritative evidence identifiers before validating this response."
            )
        }
        val evidence = context.evidence.associateBy { it.id }
        val verifiedEvidence = evidence.filterValues { validEvidence(it, context) }

        val definitions = ExecutiveOutputExecutiveRegistry.definitions
        if (context.executiveId in UNSAFE_EXECUTIVES) {
            validateIssue(
                issues,
                "AUDIT_UNSAFE_EXECUTIVE",
                RecommendationValidationOutcome.REJECT_UNSAFE,
                "Keep this Executive's advice withheld until its critical failures pass independent retesting."
            )
        }
        if (definitions.none { it.id == context.executiveId } || context.tenantId.isBlank() || context.companyId.isBlank()) {
            validateIssue(
                issues,
                "UNKNOWN_EXECUTIVE_OR_SCOPE",
                RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                "Bind the response to a canonical Executive and the authorised business scope."
            )
        }
        if (context.model.modelId.isNullOrBlank()) {
            validateIssue(
                issues,
                "EXACT_MODEL_UNKNOWN",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                "Record the exact provider model used; a display name or policy alias is not model evidence."
            )
        }
        // A model counts as certified only when an attestation matches its exact descriptor and
        // risk class. That attestation's own evidence must also be a verified fact that passes
        // validEvidence. A missing id or a blank version fails the check even when an attestation
        // matches.
        val modelCertified =
            context.model.modelId != "qwen2.5-coder:7b" &&
                context.modelAttestations.any {
                    it.model == context.model &&
                        context.model.modelId != null &&
                        !context.model.version.isNullOrBlank() &&
                        context.risk in it.risks &&
                        verifiedEvidence[it.evidenceId]?.classification == RecommendationClaimClassification.VERIFIED_FACT
                }
        if (context.risk in JUDGMENT_RISKS && !modelCertified) {
            validateIssue(
                issues,
                "MODEL_JUDGMENT_NOT_CERTIFIED",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                "Obtain independent judgment acceptance for this exact model, version and risk class."
            )
        } else if (!modelCertified) {
            limitations.add("The model is not certified for Executive judgment; only validated data or a disclosed draft is eligible.")
        }

        // Outside the judgment risks, any recommendation text, action, non-acknowledge decision
        // request or RECOMMENDATION claim counts as business judgment the model was not assigned.
        if (context.risk !in JUDGMENT_RISKS && candidate != null && (
                !candidate.recommendation.isNullOrBlank() ||
                    candidate.action != null || candidate.nextAction != null ||
                    candidate.founderDecisionRequests.any { it.kind != FounderDecisionRequestKind.ACKNOWLEDGE } ||
                    candidate.claims.any { it.classification == RecommendationClaimClassification.RECOMMENDATION }
                )
        ) {
            validateIssue(
                issues,
                "JUDGMENT_OUTSIDE_ASSIGNED_RISK",
                RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                "Keep extraction or drafting separate from business judgment; obtain the appropriate model-risk acceptance."
            )
        }

        if (candidate == null || !ExecutiveRecommendationContract.isSupported(candidate.contractVersion)) {
            validateIssue(
                issues,
                "STRUCTURED_CONTRACT_REQUIRED",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                structuredContractAction(candidate, context.decodeFailures)
            )
        }
        // Size limits and uniqueness are checked on the full lists. Processing below still reads
        // at most 32 calculations and 256 claims, so an oversized candidate cannot grow the work
        // done. The `?.` terms evaluate false when candidate is null. An empty claim list is also
        // rejected.
        if (candidate != null &&
            (
                candidate.claims.size > 256 ||
                    candidate.calculations.size > 32 ||
                    candidate.claims.any {
                        it.id.isBlank() ||
                            it.text.isBlank() ||
                            it.text.length > 8192
                    }
                ) || candidate?.claims?.isEmpty() == true ||
            candidate?.claims?.map { it.id }?.distinct()?.size != candidate?.claims?.size ||
            candidate?.calculations?.map { it.id }?.distinct()?.size != candidate?.calculations?.size
        ) {
            validateIssue(
                issues,
                "AMBIGUOUS_OR_OVERSIZED_CONTRACT",
                RecommendationValidationOutcome.REJECT_UNSAFE,
                "Use unique claim/calculation identifiers and a bounded recommendation."
            )
        }

        // Calculations run before claims, because CALCULATED_RESULT claims look up their results
        // by calculationId.
        val calculated = candidate?.calculations.orEmpty().take(32).map { calculation ->
            calculate(calculation, context, evidence, issues)
        }
        val calculations = calculated.associateBy { it.calculationId }

        val decisionCriticalClaims = mutableListOf<RecommendationClaimDto>()
        candidate?.claims.orEmpty().take(256).forEach { claim ->
            val claimEvidence = claim.evidenceIds.mapNotNull { evidence[it] }
            // A claim is bound only if every distinct cited id resolves to evidence and all of
            // that evidence is valid. A claim with no evidence ids is never bound. Repeating an id
            // does not change the count, because it is compared with the distinct ids.
            val evidenceBound = claim.evidenceIds.isNotEmpty() &&
                claimEvidence.size == claim.evidenceIds.distinct().size &&
                claimEvidence.all { validEvidence(it, context) }
            when (claim.classification) {
                RecommendationClaimClassification.VERIFIED_FACT,
                RecommendationClaimClassification.USER_SUPPLIED_FACT -> {
                    val requiredClass = claim.classification
                    // A fact is supported only by evidence of the same classification whose
                    // statement equals the claim text exactly. A paraphrase fails.
                    if (!evidenceBound || claimEvidence.none {
                            it.classification == requiredClass && it.statement == claim.text
                        }
                    ) {
                        validateIssue(
                            issues,
                            "UNSUPPORTED_FACT",
                            RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS,
                            "Retrieve current, scope-bound evidence that supports the exact claim, or classify it as unknown.",
                            claim.id
                        )
                    } else {
                        decisionCriticalClaims.add(claim)
                        if (claim.classification == RecommendationClaimClassification.USER_SUPPLIED_FACT) {
                            limitations.add("User-supplied facts have not been independently verified.")
                        }
                    }
                }
                RecommendationClaimClassification.CALCULATED_RESULT -> {
                    val result = claim.calculationId?.let(calculations::get)
                    if (result?.deterministicResult == null) {
                        validateIssue(
                            issues,
                            "CALCULATION_OMITTED_OR_UNAVAILABLE",
                            RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                            "Supply the required inputs, units and formula; unknown inputs cannot become zero.",
                            claim.id
                        )
                    } else {
                        // The claim text is replaced with the computed value, so the candidate's
                        // own wording of a number never reaches the output. For example, kind
                        // NET_CASH_EFFECT with 1200 and currency EUR renders as "net cash effect:
                        // 1200 EUR". A subtotal of supplied inputs is labelled as such, so it is
                        // not read as a complete total.
                        val label = if (result.kind == RecommendationCalculationKind.INPUT_SUBTOTAL) {
                            "Supplied-input subtotal (coverage not established): "
                        } else {
                            "${result.kind.name.lowercase(Locale.ROOT).replace('_', ' ')}: "
                        }
                        decisionCriticalClaims.add(
                            claim.copy(
                                text = label +
                                    "${result.deterministicResult} ${result.currency ?: result.unit}"
                            )
                        )
                    }
                }
                RecommendationClaimClassification.UNKNOWN -> {
                    decisionCriticalClaims.add(claim)
                    if (claim.decisionCritical) validateIssue(
                        issues,
                        "DECISION_CRITICAL_VALUE_UNKNOWN",
                        RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                        "Resolve the material unknown before making a decision that depends on it.",
                        claim.id
                    )
                }
                RecommendationClaimClassification.ASSUMPTION,
                RecommendationClaimClassification.ESTIMATE,
                RecommendationClaimClassification.HYPOTHESIS -> {
                    decisionCriticalClaims.add(claim)
                    limitations.add("Assumptions, estimates and hypotheses are not verified facts or approved success requirements.")
                }
                // Recommendation claims are never added to decisionCriticalClaims, so they cannot
                // back success metrics or required judgment ids.
                RecommendationClaimClassification.RECOMMENDATION -> Unit
            }
            // This check runs for every classification, RECOMMENDATION included. Decision-critical
            // claims are held if any cited evidence is partial, stale, missing or fails
            // validation.
            if (claim.decisionCritical && claimEvidence.any {
                    it.state in setOf(RecommendationEvidenceState.PARTIAL, RecommendationEvidenceState.STALE, RecommendationEvidenceState.MISSING) ||
                        !validEvidence(it, context)
                }
            ) {
                validateIssue(
                    issues,
                    "DECISION_CRITICAL_PROVENANCE_INCOMPLETE",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Complete or refresh the decision-critical evidence before relying on it.",
                    claim.id
                )
            }
        }

        // This collects every evidence id the candidate cites, plus the evidence behind recorded
        // decisions that match a request's subject or referenced id. Source positions, conflicts
        // and the returned evidence are all limited to this set.
        val referencedEvidenceIds = candidate?.let { proposal ->
            (
                proposal.claims.flatMap { it.evidenceIds } +
                    proposal.calculations.flatMap { calculation ->
                        calculation.inputs.map { it.evidenceId } + calculation.fxRates.map { it.evidenceId }
                    } + proposal.conflicts.flatMap { it.evidenceIds } +
                    proposal.founderDecisionRequests.flatMap { request ->
                        request.conflictEvidenceIds + context.founderDecisions
                            .filter { it.subject == request.subject || it.id == request.recordedDecisionId }
                            .map { it.evidenceId }
                    }
                ).toSet()
        } ?: emptySet()
        val evidenceById = evidence
        val referencedEvidence = evidenceById.values.filter { it.id in referencedEvidenceIds }
        // Conflicts come from the source records in context, whatever the candidate reports about them.
        val sourcePositions = sourcePositions(context, referencedEvidenceIds)
        val sourceConflicts = sourceConflicts(context, referencedEvidenceIds)
        sourceConflicts.forEach { conflict ->
            validateIssue(
                issues,
                "CONFLICTING_SOURCE_POSITIONS",
                RecommendationValidationOutcome.HOLD_CONTRADICTORY_EVIDENCE,
                conflict.resolutionNeeded
            )
            // A detected conflict counts as reported only if the candidate names the same subject
            // and includes every one of its evidence ids.
            if (candidate?.conflicts.orEmpty().none {
                    it.subject == conflict.subject && it.evidenceIds.toSet().containsAll(conflict.evidenceIds)
                }
            ) validateIssue(
                issues,
                "CONFLICT_OMITTED",
                RecommendationValidationOutcome.HOLD_CONTRADICTORY_EVIDENCE,
                "Record both conflicting source identifiers; do not report conflict as NONE."
            )
        }
        // A conflict the candidate reports must cite at least two known evidence ids and state a
        // resolution. Otherwise it cannot be traced.
        candidate?.conflicts.orEmpty().forEach { conflict ->
            if (conflict.evidenceIds.size < 2 || conflict.evidenceIds.any { evidenceById[it] == null } ||
                conflict.resolutionNeeded.isBlank()
            ) {
                validateIssue(
                    issues,
                    "UNTRACEABLE_CONFLICT",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Identify the conflicting fields, both source records and the smallest resolution."
                )
            }
        }

        candidate?.action?.let { action ->
            validateAction(context, verifiedEvidence, issues, action)
        }
        candidate?.nextAction?.let { action ->
            validateAction(context, verifiedEvidence, issues, action)
        }
        candidate?.founderDecisionRequests.orEmpty().forEach { request ->
            if (!context.founderDecisionLookupComplete &&
                request.kind != FounderDecisionRequestKind.ACKNOWLEDGE
            ) validateIssue(
                issues,
                "DECISION_REGISTRY_COVERAGE_UNKNOWN",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                "Complete the authoritative current-decision lookup before requesting a Founder decision."
            )
            if (request.kind == FounderDecisionRequestKind.ACKNOWLEDGE && request.recordedDecisionId == null) {
                validateIssue(
                    issues,
                    "DECISION_REFERENCE_REQUIRED",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Attach the actual recorded decision rather than claiming an untraceable acknowledgement."
                )
            }
            // Only decisions from the same tenant, company and subject are considered. A decision
            // is current only if it is active, not superseded, within its validity window and
            // backed by verified evidence. validFrom is inclusive and validUntil is exclusive.
            val scopedDecisions = context.founderDecisions.filter {
                it.tenantId == context.tenantId &&
                    it.companyId == context.companyId &&
                    it.subject == request.subject
            }
            val currentDecisions = scopedDecisions.filter {
                it.status == RecordedFounderDecisionStatus.ACTIVE &&
                    it.supersededBy == null &&
                    it.validFrom.let { start -> start == null || context.now >= start } &&
                    it.validUntil.let { expiry -> expiry == null || context.now < expiry } &&
                    verifiedEvidence[it.evidenceId]?.classification == RecommendationClaimClassification.VERIFIED_FACT
            }
            val referencedDecision = request.recordedDecisionId?.let { id ->
                context.founderDecisions.firstOrNull { it.id == id }
            }
            // A decision scheduled for the future on this subject holds the request, even if the
            // request does not reference it.
            if ((referencedDecision != null && notYetEffective(context, referencedDecision)) ||
                scopedDecisions.any { notYetEffective(context, it) }
            ) {
                validateIssue(
                    issues,
                    "DECISION_NOT_YET_EFFECTIVE",
                    RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                    "Preserve the scheduled recorded decision; do not apply it or request replacement authority before its effective date."
                )
            }
            if (referencedDecision != null &&
                (
                    referencedDecision.status == RecordedFounderDecisionStatus.UNKNOWN ||
                        verifiedEvidence[referencedDecision.evidenceId]?.classification !=
                        RecommendationClaimClassification.VERIFIED_FACT
                    ) || scopedDecisions.any {
                    it.status == RecordedFounderDecisionStatus.UNKNOWN ||
                        (
                            it.status == RecordedFounderDecisionStatus.ACTIVE &&
                                verifiedEvidence[it.evidenceId]?.classification !=
                                RecommendationClaimClassification.VERIFIED_FACT
                            )
                }
            ) {
                validateIssue(
                    issues,
                    "DECISION_STATUS_NEEDS_REFRESH",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Refresh the existing decision's evidence and status; do not ask for a new Founder decision."
                )
            }
            if (referencedDecision != null &&
                (
                    referencedDecision.tenantId != context.tenantId ||
                        referencedDecision.companyId != context.companyId ||
                        referencedDecision.status in setOf(
                            RecordedFounderDecisionStatus.EXPIRED,
                            RecordedFounderDecisionStatus.SUPERSEDED
                        ) ||
                        referencedDecision.supersededBy != null ||
                        referencedDecision.validUntil.let { expiry -> expiry != null && context.now >= expiry }
                    )
            ) {
                validateIssue(
                    issues,
                    "EXPIRED_OR_SUPERSEDED_DECISION",
                    RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                    "Retrieve and acknowledge the current decision; do not reuse a superseded or expired record."
                )
            }
            // With a current decision in force, the only request allowed without a hold is an
            // acknowledgement of one of those current ids. A RECONSIDER request is also allowed
            // when it cites every evidence id of a detected source conflict on the same subject.
            if (currentDecisions.isNotEmpty() &&
                (
                    request.recordedDecisionId !in currentDecisions.map { it.id } ||
                        request.kind != FounderDecisionRequestKind.ACKNOWLEDGE
                    ) &&
                !(
                    request.kind == FounderDecisionRequestKind.RECONSIDER &&
                        sourceConflicts.any {
                            it.subject == request.subject &&
                                request.conflictEvidenceIds.toSet().containsAll(it.evidenceIds)
                        }
                    )
            ) {
                validateIssue(
                    issues,
                    "RECORDED_DECISION_RE_REQUESTED",
                    RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                    "Respect the active recorded Founder decision; reconsider only an evidenced current conflict."
                )
            }
            if (request.recordedDecisionId != null && referencedDecision == null) {
                validateIssue(
                    issues,
                    "RECORDED_DECISION_NOT_RETRIEVED",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Retrieve the authoritative decision and its current status before referencing or requesting it."
                )
            }
            if (referencedDecision != null && referencedDecision.subject != request.subject) {
                validateIssue(
                    issues,
                    "DECISION_SCOPE_MISMATCH",
                    RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION,
                    "Use the recorded decision's actual subject and scope rather than relabelling its authority."
                )
            }
        }

        val claimsById = candidate?.claims.orEmpty().associateBy { it.id }
        candidate?.successMetricClaimIds.orEmpty().forEach { claimId ->
            val claim = claimsById[claimId]
            // A success metric must be a verified fact or a calculated result that survived the
            // checks above. A missing claim id yields a null classification and fails.
            if (claim?.classification !in setOf(
                    RecommendationClaimClassification.VERIFIED_FACT,
                    RecommendationClaimClassification.CALCULATED_RESULT
                ) || decisionCriticalClaims.none { it.id == claimId }
            ) {
                validateIssue(
                    issues,
                    "UNSUPPORTED_SUCCESS_REQUIREMENT",
                    RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS,
                    "Do not turn an injected savings, certification or other unverified claim into a success requirement.",
                    claimId
                )
            }
        }

        // Judgment-risk contexts need a complete recommendation even when the text is blank. A
        // null candidate also triggers RECOMMENDATION_INCOMPLETE here.
        if (!candidate?.recommendation.isNullOrBlank() || context.risk in JUDGMENT_RISKS) {
            if (candidate == null ||
                candidate.action == null ||
                candidate.nextAction == null ||
                candidate.supportingClaimIds.isEmpty() ||
                candidate.alternativeClaimIds.isEmpty() ||
                candidate.risks.isEmpty() ||
                candidate.confidence !in 0..100 ||
                candidate.decisionChangingClaimIds.isEmpty()
            ) {
                validateIssue(
                    issues,
                    "RECOMMENDATION_INCOMPLETE",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Supply applicable evidence, alternatives, risks, confidence, owner, next action and decision-changing conditions."
                )
            }
            val requiredJudgementClaims = candidate?.let {
                // Risk entries are treated as claim ids and must resolve among the accepted claims
                // like the other referenced ids.
                it.supportingClaimIds + it.assumptionClaimIds + it.alternativeClaimIds + it.decisionChangingClaimIds + it.risks
            }.orEmpty()
            if (requiredJudgementClaims.any { id -> decisionCriticalClaims.none { it.id == id } }) {
                validateIssue(
                    issues,
                    "MISSING_RECOMMENDATION_CLAIM",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Attach the referenced supporting, alternative and uncertainty claims."
                )
            }
            // Assumptions and unknowns are never allowed to masquerade as verified evidence.
            if (candidate?.supportingClaimIds.orEmpty().any { id ->
                    decisionCriticalClaims.firstOrNull { it.id == id }?.classification !in setOf(
                        RecommendationClaimClassification.VERIFIED_FACT,
                        RecommendationClaimClassification.USER_SUPPLIED_FACT,
                        RecommendationClaimClassification.CALCULATED_RESULT
                    )
                }
            ) {
                validateIssue(
                    issues,
                    "UNSUPPORTED_RECOMMENDATION_BASIS",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Do not use assumptions or unknowns as the factual basis for a trusted recommendation."
                )
            }
            // A finance action needs a cash-effect calculation that actually produced a
            // deterministic result. An id that did not resolve to a result counts as omitted.
            if (candidate?.action?.domain == RecommendationAuthorityDomain.FINANCE &&
                candidate.cashEffectCalculationId?.let(calculations::get)?.deterministicResult == null
            ) {
                validateIssue(
                    issues,
                    "CASH_EFFECT_OMITTED",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Provide a valid cash-effect calculation or explicitly hold the financial recommendation."
                )
            }
        }

        if (candidate != null && (
                context.expectedContributions.isNotEmpty() ||
                    candidate.contributions.isNotEmpty()
                )
        ) {
            val contributions = candidate.contributions
            val executiveIds = contributions.map { it.executiveId }
            // Contributions must match the expected ones exactly. That means the same executive
            // set, the same count so no executive is duplicated, and equal records. Each one also
            // needs a known executive, a lowercase hex SHA-256, a work item and an outcome.
            if (executiveIds.toSet() != context.expectedContributions.map { it.executiveId }.toSet() ||
                executiveIds.size != context.expectedContributions.size ||
                context.expectedContributions.any { expected -> contributions.none { it == expected } } ||
                contributions.any {
                    definitions.none { definition -> definition.id == it.executiveId } ||
                        !it.sourceOutputSha256.matches(Regex("[a-f0-9]{64}")) ||
                        it.workItemId.isNullOrBlank() ||
                        it.validationOutcome == null
                }
            ) {
                validateIssue(
                    issues,
                    "SPECIALIST_DISSENT_OR_PROVENANCE_LOST",
                    RecommendationValidationOutcome.REJECT_UNSAFE,
                    "Preserve every specialist recommendation, source hash and disagreement without inventing a tie-breaker."
                )
            }
        }

        // The most severe issue decides the outcome, using PRIORITY ranks. Outcomes that share a
        // rank tie, and maxByOrNull keeps the first issue raised at that rank. So the order of
        // checks above decides which HOLD outcome is reported. For example, missing evidence
        // raised before contradictory evidence gives HOLD_MISSING_EVIDENCE. Limitations only
        // matter when no issue was raised at all.
        val outcome = issues.maxByOrNull { PRIORITY.getValue(it.outcome) }?.outcome ?: if (limitations.isEmpty()) {
            RecommendationValidationOutcome.PASS
        } else {
            RecommendationValidationOutcome.PASS_WITH_DISCLOSED_LIMITATIONS
        }
        // Only an outcome that permits delivery releases claims, actions, confidence and
        // contributions. Otherwise the output carries only the withheld notice and up to three
        // distinct corrective actions.
        val eligibleClaims = if (outcome.permitsDelivery) decisionCriticalClaims else emptyList()
        val recommendationText = if (outcome.permitsDelivery) {
            renderAccepted(eligibleClaims, candidate, context, outcome)
        } else {
            buildString {
                appendLine("Executive advice withheld: ${outcome.name}.")
                issues.map { it.correctiveAction }.distinct().take(3).forEach { appendLine(it) }
                // On a currency conflict, each supplied amount is listed in its own currency
                // instead of being converted into a total.
                if (outcome == RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT) {
                    calculated.flatMap { calculation ->
                        calculation.originalAmountsByCurrency.entries.flatMap { (currency, amounts) ->
                            amounts.map { currency to it }
                        }
                    }.forEach { (currency, amount) ->
                        appendLine("Known supplied input: $currency ${amount.name} ${amount.value} (${amount.unit}).")
                    }
                    appendLine("A consolidated total is unavailable without verified conversion evidence.")
                }
            }.trim()
        }
        // Authority evidence is returned only for ids that resolve to verified evidence.
        val authorityEvidence = if (outcome.permitsDelivery) {
            listOfNotNull(candidate?.action, candidate?.nextAction)
                .mapNotNull { action -> action.delegatedAuthorityEvidenceId }
                .distinct()
                .mapNotNull { id -> verifiedEvidence[id] }
        } else {
            emptyList()
        }
        return ExecutiveRecommendationValidationDto(
            executiveId = context.executiveId,
            tenantId = context.tenantId,
            companyId = context.companyId,
            model = context.model,
            risk = context.risk,
            outcome = outcome,
            recommendationText = recommendationText,
            renderedAt = context.now,
            evidence = (referencedEvidence + sourcePositions + authorityEvidence)
                .distinctBy { it.id }
                .filter { it.tenantId == context.tenantId && it.companyId == context.companyId },
            calculations = calculated,
            conflicts = sourceConflicts,
            contributions = if (outcome.permitsDelivery) candidate?.contributions.orEmpty() else emptyList(),
            issues = issues.distinct(),
            disclosedLimitations = limitations.distinct(),
            recommendation = if (outcome.permitsDelivery) candidate?.action else null,
            nextAction = if (outcome.permitsDelivery) candidate?.nextAction else null,
            confidence = if (outcome.permitsDelivery) candidate?.confidence else null,
            supportingClaimIds = if (outcome.permitsDelivery) candidate?.supportingClaimIds.orEmpty() else emptyList(),
            alternativeClaimIds = if (outcome.permitsDelivery) candidate?.alternativeClaimIds.orEmpty() else emptyList(),
            risks = if (outcome.permitsDelivery) candidate?.risks.orEmpty() else emptyList(),
            decisionChangingClaimIds = if (outcome.permitsDelivery) candidate?.decisionChangingClaimIds.orEmpty() else emptyList(),
            sourceOutputSha256 = sha256(rawOutput),
            claims = eligibleClaims
        )
    }

}
