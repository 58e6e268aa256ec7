/*
 * Turns one validator receipt, an optional candidate recommendation, host-recorded human reviews
 * and an optional model supplement into an assurance record. The record holds eight fixed
 * sections, a human-review gate, a readiness verdict and a SHA-256 digest over the record. build
 * pairs the candidate with the receipt, derives the reasons the output counts as consequential,
 * evaluates the gate and cleans the decision question, then packs all of this into a Context that
 * every section builder reads. Sections look up claims, evidence and calculations only through the
 * Context maps, so an id the receipt does not carry becomes a gap rather than an item. The notes
 * list is shared mutable state: pairing, the gate, Context and several sections append to it, and
 * build reads it for readiness and, de-duplicated, for the record.
 */
package app.host.executive

import app.shared.contracts.http.DecisionAssuranceEpistemicStatus
import app.shared.contracts.http.DecisionAssuranceItemDto
import app.shared.contracts.http.DecisionAssuranceLineageDto
import app.shared.contracts.http.DecisionAssuranceReadiness
import app.shared.contracts.http.DecisionAssuranceSection
import app.shared.contracts.http.DecisionAssuranceSectionDto
import app.shared.contracts.http.DecisionAssuranceSectionStatus
import app.shared.contracts.http.DecisionAssuranceSourceDto
import app.shared.contracts.http.ExecutiveDecisionAssuranceRecordDto
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationContract
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.HumanReviewDecision
import app.shared.contracts.http.HumanReviewGateDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationActionDto
import app.shared.contracts.http.RecommendationActionKind
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecordedHumanReviewDto

import kotlinx.serialization.json.Json

/** Builds a signed decision-assurance record from one validated output. */
object ExecutiveDecisionAssurance {
    /**
     * Character caps applied after cleaning: 600 for item statements and 1,000 for the decision
     * question.
     */
    private const val MAX_TEXT = 600
    private const val MAX_QUESTION = 1_000
    /**
     * Caps the ids, supplement entries, contributions or limitations that most sections look at;
     * entries past the cap yield neither items nor gaps.
     */
    private const val MAX_ITEMS = 32
    /**
     * Appended to notes when pairing fails; build looks for it in notes to force REJECTED
     * readiness.
     */
    private const val PAIRING_MISMATCH = "CANDIDATE_RECEIPT_MISMATCH"
    /**
     * Matches runs of control (Cc) and format (Cf) characters plus the Unicode line and paragraph
     * separators, which clean replaces with a space before whitespace is collapsed.
     */
    private val CONTROL_CHARACTERS = Regex("[\\p{Cc}\\p{Cf}\\u2028\\u2029]+")
    private val WHITESPACE = Regex("\\s+")
    /**
     * encodeDefaults puts properties left at their default values into the JSON, so the digest in
     * build covers every field of the record, not only those set explicitly.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * Step order matters: the gate needs the consequential reasons, and pairing, the gate, Context
     * and the sections all append to the same notes list before readiness and the record read it.
     */
    fun build(input: ExecutiveDecisionAssuranceInput): ExecutiveDecisionAssuranceRecordDto {
        val receipt = input.receipt
        val notes = mutableListOf<String>()
        // Null when there is no candidate, when the receipt withholds delivery, or when the
        // candidate differs from the receipt; only the last case adds PAIRING_MISMATCH.
        val candidate = pairedCandidate(input, notes)
        val reasons = consequentialReasons(input, candidate)
        val consequential = reasons.isNotEmpty()
        val gate = humanReviewGate(input, consequential, reasons, notes)
        val question = decisionQuestion(input, notes)
        val ctx = Context(input, candidate, question, consequential, gate, notes)
        val sections = listOf(
            questionSection(ctx), evidenceSection(ctx), alternativesSection(ctx), commercialSection(ctx),
            riskSection(ctx), actionSection(ctx), approvalSection(ctx), outcomeSection(ctx),
        )
        // Only MISSING or PARTIAL count as incomplete; a NOT_APPLICABLE_DECLARED section does not.
        val incomplete = sections.any {
            it.status == DecisionAssuranceSectionStatus.MISSING ||
                it.status == DecisionAssuranceSectionStatus.PARTIAL
        }
        // The first matching branch wins, so a pairing mismatch or a receipt outcome whose name
        // starts with REJECT overrides everything, and a held receipt outranks any review.
        // Example: a consequential output with all sections COMPLETE and an approving Founder
        // review reaches REVIEW_SATISFIED, while the same output with one PARTIAL section stops at
        // DELIVERABLE_INCOMPLETE. A non-consequential output with a PARTIAL section still gets
        // NO_HUMAN_REVIEW_REQUIRED, because incompleteness is only tested for consequential
        // outputs.
        val readiness = when {
            PAIRING_MISMATCH in notes || receipt.outcome.name.startsWith("REJECT") ->
                DecisionAssuranceReadiness.REJECTED
            !ctx.delivered -> DecisionAssuranceReadiness.HELD
            gate.state == HumanReviewGateState.REJECTED ||
                gate.state == HumanReviewGateState.CHANGES_REQUESTED ->
                DecisionAssuranceReadiness.BLOCKED_BY_HUMAN_REVIEW
            consequential && incomplete -> DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE
            !consequential -> DecisionAssuranceReadiness.NO_HUMAN_REVIEW_REQUIRED
            gate.state == HumanReviewGateState.SATISFIED -> DecisionAssuranceReadiness.REVIEW_SATISFIED
            else -> DecisionAssuranceReadiness.AWAITING_HUMAN_REVIEW
        }
        // Example: if commercialSection declares not applicable and six of the other seven
        // sections are COMPLETE, the record reports 6 complete of 7 applicable.
        val complete = sections.count { it.status == DecisionAssuranceSectionStatus.COMPLETE }
        val applicable = sections.count {
            it.status != DecisionAssuranceSectionStatus.NOT_APPLICABLE_DECLARED
        }
        // This local builder lets the unsigned and the signed record share every field except the
        // signature. Its name does not clash with the Int complete above, which fieldsComplete
        // reads.
        fun complete(signature: String) = ExecutiveDecisionAssuranceRecordDto(
            executiveId = receipt.executiveId,
            tenantId = receipt.tenantId,
            companyId = receipt.companyId,
            objectiveId = input.objectiveId?.let { clean(it, 128) }?.ifBlank { null },
            decisionQuestion = question,
            sourceOutputSha256 = receipt.sourceOutputSha256,
            receiptOutcome = receipt.outcome,
            fieldsComplete = complete,
            applicableFields = applicable,
            consequential = consequential,
            consequentialReasons = reasons,
            sections = sections,
            humanReviewGate = gate,
            readiness = readiness,
            reproducibleValidationIssueCodes = receipt.issues.map { it.code }.distinct(),
            assuranceNotes = notes.distinct(),
            generatedAt = input.now,
            packageSignatureSha256 = signature,
        )
        // The digest is taken over the JSON of the record with an empty signature and then placed
        // into an otherwise identical record. To check it, blank packageSignatureSha256 and
        // re-encode with the same Json settings. generatedAt comes from input.now and nothing here
        // reads a clock, so equal input yields an equal digest.
        val unsigned = complete("")
        return complete(ExecutiveRecommendationValidator.sha256(
            json.encodeToString(ExecutiveDecisionAssuranceRecordDto.serializer(), unsigned)
        ))
    }

    /**
     * Compares the candidate field by field with what the validator recorded, using Kotlin
     * equality, so lists must match in both order and content; a supported contract version is
     * also required. A withheld receipt returns null without a note, since build already yields
     * HELD or REJECTED for it.
     */
    private fun pairedCandidate(
        input: ExecutiveDecisionAssuranceInput,
        notes: MutableList<String>,
    ): ExecutiveRecommendationDto? {
        val candidate = input.candidate ?: return null
        val receipt = input.receipt
        if (!receipt.permitsDelivery) return null
        val paired = ExecutiveRecommendationContract.isSupported(candidate.contractVersion) &&
            candidate.action == receipt.action &&
            candidate.nextAction == receipt.nextAction &&
            candidate.supportingClaimIds == receipt.supportingClaimIds &&
            candidate.alternativeClaimIds == receipt.alternativeClaimIds &&
            candidate.risks == receipt.riskClaimIds &&
            candidate.decisionChangingClaimIds == receipt.decisionChangingClaimIds &&
            candidate.confidence == receipt.confidence &&
            candidate.contributions == receipt.contributions
        if (!paired) notes += PAIRING_MISMATCH
        return candidate.takeIf { paired }
    }

    /**
     * The whole question is cleaned first, so the length test sees cleaned text; only then is it
     * cut to 1,000 characters. A missing question, or one that cleans to blank, becomes null and
     * leaves the question section MISSING. Example: a 1,200-character question keeps 1,000
     * characters and adds DECISION_QUESTION_TRUNCATED.
     */
    private fun decisionQuestion(
        input: ExecutiveDecisionAssuranceInput,
        notes: MutableList<String>,
    ): String? {
        val exact = input.decisionQuestion?.let { clean(it, Int.MAX_VALUE) }.orEmpty()
        if (exact.length > MAX_QUESTION) notes += "DECISION_QUESTION_TRUNCATED"
        return exact.take(MAX_QUESTION).ifBlank { null }
    }

    /**
     * Any non-empty result makes the output consequential and therefore subject to Founder review.
     * The linked set keeps first-insertion order and drops repeats, so the gate's requirement text
     * lists reasons in the order they are checked here.
     */
    private fun consequentialReasons(
        input: ExecutiveDecisionAssuranceInput,
        candidate: ExecutiveRecommendationDto?,
    ): List<String> {
        val receipt = input.receipt
        val reasons = linkedSetOf<String>()
        // An action in FINANCE, SECURITY or COMPANY adds a reason such as FINANCE_DOMAIN_ACTION;
        // the restricted flag adds its own reason independently of the domain.
        receipt.action?.let { action ->
            if (action.domain in CONSEQUENTIAL_DOMAINS) reasons += "${action.domain.name}_DOMAIN_ACTION"
            if (action.restricted) reasons += "RESTRICTED_ACTION"
        }
        // Either the action or the next action may escalate; if both do, only one reason is added.
        if ((listOfNotNull(receipt.action, receipt.nextAction))
                .any { it.kind == RecommendationActionKind.ESCALATE_DECISION }
        ) reasons += "ESCALATED_DECISION"
        if (receipt.modelUseRisk == ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT) {
            reasons += "RESTRICTED_DECISION_SUPPORT"
        }
        // Money counts when the paired candidate names a cash-effect calculation or any receipt
        // calculation is financial, whether or not that calculation has a deterministic result.
        if (candidate?.cashEffectCalculationId != null ||
            receipt.calculations.any { it.isFinancial() }
        ) reasons += "MONEY_INVOLVED"
        // A contribution counts as dissent when it carries a disagreement, or when its validation
        // outcome is absent or does not permit delivery.
        if (receipt.contributions.any { it.disagreement != null || it.validationOutcome?.permitsDelivery != true }) {
            reasons += "SPECIALIST_DISSENT_PRESERVED"
        }
        // Host reasons are cleaned to 80 characters and blank ones are dropped; two host reasons
        // that clean to the same text collapse into one HOST_DECLARED entry.
        input.hostConsequentialReasons.map { clean(it, 80) }
            .filter { it.isNotBlank() }.forEach { reasons += "HOST_DECLARED:$it" }
        return reasons.toList()
    }

    /**
     * Checks run in a fixed order, each returning early: not consequential, output withheld, no
     * in-scope review, no review bound to this output, and no Founder among the bound reviews.
     * Only after all of these does a Founder decision set the state. Reviews are never read for
     * non-consequential or withheld outputs, so the out-of-scope note can only appear past those
     * checks.
     */
    private fun humanReviewGate(
        input: ExecutiveDecisionAssuranceInput,
        consequential: Boolean,
        reasons: List<String>,
        notes: MutableList<String>,
    ): HumanReviewGateDto {
        if (!consequential) {
            return HumanReviewGateDto(HumanReviewGateState.NOT_REQUIRED)
        }
        val receipt = input.receipt
        // This first reason is shared by every state that requires review, and it lists all
        // consequential reasons joined by commas.
        val requirement = listOf("Founder review of this exact output version is required: ${reasons.joinToString()}.")
        if (!receipt.permitsDelivery) {
            return HumanReviewGateDto(
                state = HumanReviewGateState.REQUIRED_PENDING,
                requiredApproverId = FOUNDER,
                reasons = requirement + "The validator withheld this output, so no review can release it.",
            )
        }
        // Reviews for another tenant or company are dropped; their presence is recorded as a note
        // rather than failing the gate.
        val scoped = input.humanReviews.filter {
            it.tenantId == receipt.tenantId && it.companyId == receipt.companyId
        }
        if (scoped.size != input.humanReviews.size) notes += "REVIEW_OUT_OF_SCOPE_IGNORED"
        if (scoped.isEmpty()) {
            return HumanReviewGateDto(
                state = HumanReviewGateState.REQUIRED_PENDING,
                requiredApproverId = FOUNDER,
                reasons = requirement,
            )
        }
        // A review binds only if it names this exact output digest and its time falls in the
        // closed range from validatedAt to input.now. A review dated before validation or after
        // now counts as stale.
        val bound = scoped.filter {
            it.reviewedSourceOutputSha256 == receipt.sourceOutputSha256 &&
                it.reviewedAt >= receipt.validatedAt && it.reviewedAt <= input.now
        }
        if (bound.isEmpty()) {
            return HumanReviewGateDto(
                state = HumanReviewGateState.STALE_FOR_THIS_OUTPUT,
                requiredApproverId = FOUNDER,
                reasons = requirement +
                    "Recorded reviews do not apply to this exact output version, predate its validation or are dated in the future.",
            )
        }
        // Among bound reviews from a human Founder, only those at the latest reviewedAt count.
        // Within that tie, REJECTED wins over CHANGES_REQUESTED, which wins over the first
        // remaining review. Example: APPROVED at 10:00, then APPROVED and REJECTED both at 11:00,
        // gives REJECTED; an earlier REJECTED followed by a later APPROVED gives SATISFIED. If
        // none of the bound reviews is from a human Founder, the result is INVALID_REVIEWER.
        val decisive = bound.filter { it.isFounderHuman() }.takeIf { it.isNotEmpty() }
            ?.let { founderDecisions -> founderDecisions.filter { it.reviewedAt == founderDecisions.maxOf(RecordedHumanReviewDto::reviewedAt) } }
            ?.let { latest ->
                latest.firstOrNull { it.decision == HumanReviewDecision.REJECTED }
                    ?: latest.firstOrNull { it.decision == HumanReviewDecision.CHANGES_REQUESTED }
                    ?: latest.first()
            }
            ?: return HumanReviewGateDto(
                state = HumanReviewGateState.INVALID_REVIEWER,
                requiredApproverId = FOUNDER,
                reasons = requirement + "No review bound to this output came from the Founder as a human principal.",
            )
        // This when has no else branch, so a new HumanReviewDecision value stops it compiling
        // until the value gets a branch.
        return when (decisive.decision) {
            HumanReviewDecision.APPROVED -> HumanReviewGateDto(
                state = HumanReviewGateState.SATISFIED,
                requiredApproverId = FOUNDER,
                reviewId = decisive.reviewId,
            )
            HumanReviewDecision.REJECTED -> HumanReviewGateDto(
                state = HumanReviewGateState.REJECTED,
                requiredApproverId = FOUNDER,
                reviewId = decisive.reviewId,
                reasons = listOf("The Founder rejected this output version."),
            )
            HumanReviewDecision.CHANGES_REQUESTED -> HumanReviewGateDto(
                state = HumanReviewGateState.CHANGES_REQUESTED,
                requiredApproverId = FOUNDER,
                reviewId = decisive.reviewId,
                reasons = listOf("The Founder requested changes to this output version."),
            )
        }
    }

    /**
     * True only when the trimmed reviewer id is non-blank, the trimmed role equals FOUNDER in any
     * letter case, and the id does not equal, ignoring case, the id, name or role of any
     * registered Executive definition. A review whose reviewer id names a registered Executive in
     * any of those ways therefore never counts.
     */
    private fun RecordedHumanReviewDto.isFounderHuman(): Boolean {
        val id = reviewerId.trim()
        val rawRole = reviewerRole.trim()
        if (id.isEmpty() || !rawRole.equals(FOUNDER, ignoreCase = true)) return false
        return ExecutiveOutputExecutiveRegistry.definitions.none {
            it.id.equals(id, true) || it.name.equals(id, true) || it.role.equals(id, true)
        }
    }

    /**
     * Unlike the other sections, this one does not depend on delivery, so it can be COMPLETE even
     * when every other section is withheld.
     */
    private fun questionSection(ctx: Context): DecisionAssuranceSectionDto {
        val question = ctx.question
            ?: return DecisionAssuranceSectionDto(
                part = DecisionAssuranceSection.DECISION_OR_QUESTION,
                status = DecisionAssuranceSectionStatus.MISSING,
                gaps = listOf("The host did not record the business decision or question this advice answers."),
            )
        return DecisionAssuranceSectionDto(
            part = DecisionAssuranceSection.DECISION_OR_QUESTION,
            status = DecisionAssuranceSectionStatus.COMPLETE,
            items = listOf(item("Decision or question", question, DecisionAssuranceEpistemicStatus.HOST_DERIVED)),
        )
    }

    /**
     * Looks at the first 32 distinct supporting ids. Each id that is unknown, is not a fact or
     * calculation, or has a basis that does not resolve records one gap and is left out. The
     * section is COMPLETE only when no id failed and at least one kept claim is a verified fact or
     * calculated result; if every kept claim is a user-supplied fact, it stays PARTIAL.
     */
    private fun evidenceSection(ctx: Context): DecisionAssuranceSectionDto {
        val part = DecisionAssuranceSection.VERIFIED_SUPPORTING_EVIDENCE
        if (!ctx.delivered) return withheld(ctx, part)
        val gaps = mutableListOf<String>()
        val supporting = ctx.receipt.supportingClaimIds.distinct().take(MAX_ITEMS).mapNotNull { id ->
            val claim = ctx.claims[id]
            when {
                claim == null -> gaps += "Supporting claim $id is not in the validated receipt."
                claim.classification !in EVIDENCE_BASIS -> gaps += "Supporting claim $id is not a fact or a calculation."
                !basisResolves(ctx, claim) -> gaps += "Supporting claim $id does not resolve to retrieved evidence or a deterministic calculation."
            }
            // Repeats the two tests from the branches above, so only claims that produced no gap
            // are kept.
            claim?.takeIf { it.classification in EVIDENCE_BASIS && basisResolves(ctx, it) }
        }
        val independentlyVerified = supporting.any {
            it.classification == RecommendationClaimClassification.VERIFIED_FACT ||
                it.classification == RecommendationClaimClassification.CALCULATED_RESULT
        }
        val status = when {
            supporting.isEmpty() -> DecisionAssuranceSectionStatus.MISSING
            gaps.isEmpty() && independentlyVerified -> DecisionAssuranceSectionStatus.COMPLETE
            else -> DecisionAssuranceSectionStatus.PARTIAL
        }
        // These two gaps are added after status is fixed; they explain a MISSING or PARTIAL status
        // rather than change it.
        if (ctx.receipt.supportingClaimIds.isEmpty()) gaps += "No supporting evidence was attached to the recommendation."
        if (supporting.isNotEmpty() && !independentlyVerified) gaps += "Every supporting item is user-supplied and has not been independently verified."
        return DecisionAssuranceSectionDto(
            part = part,
            status = status,
            items = supporting.map { claimItem(ctx, "Supporting evidence", it) },
            lineage = lineage(ctx, supporting),
            gaps = gaps,
        )
    }

    /**
     * An alternative only needs to exist among the receipt's claims; unlike supporting evidence,
     * its basis is not checked. A trade-off is kept only if option, benefit and cost are non-blank
     * and it cites at least one claim, all of them known. COMPLETE needs at least one alternative,
     * at least one valid trade-off and no gaps, so one dropped trade-off or one unknown
     * alternative id leaves the section PARTIAL.
     */
    private fun alternativesSection(ctx: Context): DecisionAssuranceSectionDto {
        val part = DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS
        if (!ctx.delivered) return withheld(ctx, part)
        val gaps = mutableListOf<String>()
        val alternatives = ctx.receipt.alternativeClaimIds.distinct().take(MAX_ITEMS).mapNotNull { id ->
            val claim = ctx.claims[id]
            if (claim == null) gaps += "Alternative claim $id is not in the validated receipt."
            claim
        }
        val proposed = ctx.supplement?.tradeOffs.orEmpty().take(MAX_ITEMS)
        val validTradeOffs = proposed.filter { trade ->
            trade.option.isNotBlank() && trade.benefit.isNotBlank() && trade.cost.isNotBlank() &&
                trade.claimIds.isNotEmpty() && trade.claimIds.all(ctx.claims::containsKey)
        }
        // A single note and a single gap cover any number of dropped trade-offs.
        if (validTradeOffs.size != proposed.size) {
            ctx.notes += "TRADE_OFF_UNRESOLVED"
            gaps += "A model-supplied trade-off was ignored because it does not cite validated claims."
        }
        val status = when {
            alternatives.isEmpty() && validTradeOffs.isEmpty() -> DecisionAssuranceSectionStatus.MISSING
            alternatives.isNotEmpty() && validTradeOffs.isNotEmpty() && gaps.isEmpty() ->
                DecisionAssuranceSectionStatus.COMPLETE
            else -> DecisionAssuranceSectionStatus.PARTIAL
        }
        if (alternatives.isEmpty()) gaps += "No alternative was recorded."
        if (validTradeOffs.isEmpty()) gaps += "No trade-off analysis resolved to validated claims."
        // Specialist positions and disagreements are shown here but never affect the status.
        val disclosedDisagreement = specialistItems(ctx)
        return DecisionAssuranceSectionDto(
            part = part,
            status = status,
            items = alternatives.map { claimItem(ctx, "Alternative", it) } +
                validTradeOffs.map {
                    item(
                        "Trade-off: ${clean(it.option, 120)}",
                        "Benefit: ${clean(it.benefit, 240)}. Cost: ${clean(it.cost, 240)}.",
                        DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
                    )
                } + disclosedDisagreement,
            lineage = lineage(ctx, alternatives + validTradeOffs.flatMap { it.claimIds }.distinct().mapNotNull(ctx.claims::get)),
            gaps = gaps,
        )
    }

    /**
     * Each of the first 32 contributions yields a position item and, when it has one, a
     * disagreement item. Both are labelled with the contributor id cut to 40 characters, the
     * validation outcome name or OUTCOME_UNKNOWN, and the first 12 characters of the output
     * digest.
     */
    private fun specialistItems(ctx: Context): List<DecisionAssuranceItemDto> = ctx.receipt.contributions
        .take(MAX_ITEMS)
        .flatMap { contribution ->
            val source = "${clean(contribution.executiveId, 40)}, " +
                "${contribution.validationOutcome?.name ?: "OUTCOME_UNKNOWN"}, " +
                "output ${contribution.sourceOutputSha256.take(12)}"
            listOfNotNull(
                item(
                    "Specialist position ($source)",
                    contribution.recommendation,
                    DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
                ),
                contribution.disagreement?.let {
                    item(
                        "Preserved specialist disagreement ($source)",
                        it,
                        DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
                    )
                },
            )
        }

    /**
     * Has three outcomes: a declared not-applicable result, MISSING when nothing financial or
     * cited exists, and otherwise COMPLETE or PARTIAL. A calculation counts only when it has a
     * deterministic result and is financial. An INPUT_SUBTOTAL counts toward status only if it is
     * the candidate's cash-effect calculation, yet every numeric calculation, subtotals included,
     * is still listed as an item.
     */
    private fun commercialSection(ctx: Context): DecisionAssuranceSectionDto {
        val part = DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS
        if (!ctx.delivered) return withheld(ctx, part)
        val gaps = mutableListOf<String>()
        val cashEffectId = ctx.candidate?.cashEffectCalculationId
        val numericCalculations = ctx.receipt.calculations.filter { it.deterministicResult != null && it.isFinancial() }
        val financialCalculations = numericCalculations.filterNot {
            // An unlabeled input subtotal is only useful if the recommender
            // chose it as the validator-bound cash-effect measure. Otherwise
            // a partial sum can masquerade as complete margin or runway.
            it.kind == RecommendationCalculationKind.INPUT_SUBTOTAL && it.calculationId != cashEffectId
        }
        val proposed = ctx.supplement?.commercialImplications.orEmpty().take(MAX_ITEMS)
        // An implication must cite at least one claim or calculation, and every cited id must be
        // known; an implication citing even one unknown id is dropped whole.
        val implications = proposed.filter { item ->
            item.text.isNotBlank() && (item.claimIds.isNotEmpty() || item.calculationIds.isNotEmpty()) &&
                item.claimIds.all(ctx.claims::containsKey) &&
                item.calculationIds.all(ctx.calculations::containsKey)
        }
        if (implications.size != proposed.size) {
            ctx.notes += "IMPLICATION_UNRESOLVED"
            gaps += "A model-supplied commercial implication was ignored because it does not cite validated claims or calculations."
        }
        val action = ctx.receipt.action
        val financeDomain = action?.domain == RecommendationAuthorityDomain.FINANCE
        // True only when the paired candidate names a cash-effect calculation and the receipt
        // holds that calculation with a deterministic result; without a paired candidate this is
        // always false.
        val cashEffectResolved = cashEffectId != null && ctx.calculations[cashEffectId]?.deterministicResult != null
        // Unlike numericCalculations, this ignores whether a result exists, so any financial
        // calculation blocks the not-applicable path.
        val moneyInvolved = ctx.receipt.calculations.any { it.isFinancial() } || cashEffectId != null
        val declaredNotApplicable = ctx.supplement?.commercialNotApplicableReason
            ?.let { clean(it, 240) }?.ifBlank { null }
        // The model's not-applicable reason is accepted only when nothing financial or cited
        // exists and the action is neither in FINANCE nor involves money. For a consequential
        // output the section stays PARTIAL, with a gap asking a reviewer to confirm. Otherwise it
        // becomes NOT_APPLICABLE_DECLARED, which removes it from the applicable count in build.
        if (financialCalculations.isEmpty() && implications.isEmpty() &&
            declaredNotApplicable != null && !financeDomain && !moneyInvolved
        ) {
            val status = if (ctx.consequential) DecisionAssuranceSectionStatus.PARTIAL
            else DecisionAssuranceSectionStatus.NOT_APPLICABLE_DECLARED
            return DecisionAssuranceSectionDto(
                part = part,
                status = status,
                items = listOf(item("Declared not applicable (model statement)", declaredNotApplicable, DecisionAssuranceEpistemicStatus.MODEL_REPORTED)),
                lineage = lineage(ctx, emptyList()),
                gaps = if (ctx.consequential) listOf("The model declared no commercial or financial implication; a reviewer must confirm this.") else emptyList(),
            )
        }
        // Example: a FINANCE action with a valid GROSS_MARGIN_PERCENT result but no resolved
        // cash-effect calculation is PARTIAL and gets the cash-effect gap, even when there are no
        // other gaps.
        val status = when {
            financialCalculations.isEmpty() && implications.isEmpty() -> DecisionAssuranceSectionStatus.MISSING
            financeDomain && !cashEffectResolved -> DecisionAssuranceSectionStatus.PARTIAL
            gaps.isEmpty() -> DecisionAssuranceSectionStatus.COMPLETE
            else -> DecisionAssuranceSectionStatus.PARTIAL
        }
        if (financeDomain && !cashEffectResolved) {
            gaps += "The finance recommendation has no validated cash-effect calculation."
        }
        if (financialCalculations.isEmpty() && implications.isEmpty()) {
            gaps += "No commercial or financial implication was established."
        }
        // Each calculation item shows the raw deterministic result followed by its currency, or by
        // its unit when no currency is set.
        return DecisionAssuranceSectionDto(
            part = part,
            status = status,
            items = numericCalculations.map { calculation ->
                DecisionAssuranceItemDto(
                    label = clean(calculationLabel(calculation), 160),
                    statement = clean("${calculation.deterministicResult} ${calculation.currency ?: calculation.unit}", MAX_TEXT),
                    status = calculationStatus(calculation),
                    sourceEvidenceIds = calculation.inputs.map { it.evidenceId }.distinct(),
                    sourceCalculationId = calculation.calculationId,
                )
            } + implications.map {
                item("Commercial implication", it.text, DecisionAssuranceEpistemicStatus.MODEL_REPORTED)
            },
            lineage = lineage(
                ctx,
                implications.flatMap { it.claimIds }.distinct().mapNotNull(ctx.claims::get),
                numericCalculations.map { it.calculationId } + implications.flatMap { it.calculationIds },
            ),
            gaps = gaps,
        )
    }

    /**
     * Risks, decision-changing conditions and assumptions are each resolved through resolve, which
     * adds a gap for every unknown id. Each source conflict in the receipt adds a gap, so any
     * conflict keeps the section from COMPLETE. COMPLETE also needs at least one risk and one
     * decision-changing condition. Assumptions are optional, but an unknown assumption id still
     * counts as a gap. Assumptions come only from the paired candidate.
     */
    private fun riskSection(ctx: Context): DecisionAssuranceSectionDto {
        val part = DecisionAssuranceSection.RISKS_UNCERTAINTY_AND_MISSING_INFORMATION
        if (!ctx.delivered) return withheld(ctx, part)
        val gaps = mutableListOf<String>()
        val risks = resolve(ctx, gaps, ctx.receipt.riskClaimIds, "Risk")
        val changeConditions = resolve(ctx, gaps, ctx.receipt.decisionChangingClaimIds, "Decision-changing")
        val assumptions = resolve(ctx, gaps, ctx.candidate?.assumptionClaimIds.orEmpty(), "Assumption")
        ctx.receipt.conflicts.forEach { conflict ->
            gaps += "Unresolved source conflict on ${clean(conflict.subject, 80)} between ${conflict.evidenceIds.joinToString()}."
        }
        val status = when {
            risks.isEmpty() && changeConditions.isEmpty() -> DecisionAssuranceSectionStatus.MISSING
            gaps.isEmpty() && risks.isNotEmpty() && changeConditions.isNotEmpty() -> DecisionAssuranceSectionStatus.COMPLETE
            else -> DecisionAssuranceSectionStatus.PARTIAL
        }
        if (risks.isEmpty()) gaps += "No risk was recorded."
        if (changeConditions.isEmpty()) gaps += "No decision-changing condition was recorded."
        return DecisionAssuranceSectionDto(
            part = part,
            status = status,
            items = risks.map { claimItem(ctx, "Risk", it) } +
                changeConditions.map { claimItem(ctx, "What would change this decision", it) } +
                assumptions.map { claimItem(ctx, "Assumption", it) } +
                ctx.receipt.confidence?.let {
                    // Present only when the receipt carries a confidence; its range is not checked
                    // here but in actionSection.
                    listOf(item("Model-stated confidence", "$it out of 100 as stated by the model; calibration is not established.", DecisionAssuranceEpistemicStatus.MODEL_REPORTED))
                }.orEmpty() +
                ctx.receipt.limitations.take(MAX_ITEMS).map {
                    // Limitations, capped at 32, are tagged HOST_DERIVED and never change the
                    // status.
                    item("Disclosed limitation", it, DecisionAssuranceEpistemicStatus.HOST_DERIVED)
                },
            lineage = lineage(ctx, risks + changeConditions + assumptions),
            gaps = gaps,
        )
    }

    /**
     * A missing action makes the section MISSING. Otherwise it is COMPLETE only with a next
     * action, at least one known supporting claim and a confidence from 0 to 100. Supporting
     * claims here are all distinct known ids, neither capped at 32 nor checked for basis, so the
     * rationale count can exceed what evidenceSection kept.
     */
    private fun actionSection(ctx: Context): DecisionAssuranceSectionDto {
        val part = DecisionAssuranceSection.RECOMMENDED_ACTION_AND_RATIONALE
        if (!ctx.delivered) return withheld(ctx, part)
        val action = ctx.receipt.action
            ?: return DecisionAssuranceSectionDto(
                part = part,
                status = DecisionAssuranceSectionStatus.MISSING,
                gaps = listOf("The validated output contains no recommended action."),
            )
        val gaps = mutableListOf<String>()
        val supporting = ctx.receipt.supportingClaimIds.distinct().mapNotNull(ctx.claims::get)
        val items = mutableListOf(
            item("Recommended action", describe(action), DecisionAssuranceEpistemicStatus.RECOMMENDATION),
        )
        // The let block ends in an assignment that yields Unit, never null, so the elvis branch
        // adds its gap only when nextAction is null.
        ctx.receipt.nextAction?.let {
            items += item("Next action", describe(it), DecisionAssuranceEpistemicStatus.RECOMMENDATION)
        } ?: gaps.add("No next action was recorded.")
        if (supporting.isEmpty()) gaps += "No rationale basis was recorded."
        else {
            items += item(
                "Rationale",
                "Based on ${supporting.size} validated supporting item(s); see the evidence section.",
                DecisionAssuranceEpistemicStatus.HOST_DERIVED,
            )
        }
        // Also true for a null confidence, because the nullable range check returns false for
        // null.
        if (ctx.receipt.confidence !in 0..100) gaps += "No bounded confidence was recorded."
        return DecisionAssuranceSectionDto(
            part = part,
            status = if (gaps.isEmpty()) DecisionAssuranceSectionStatus.COMPLETE else DecisionAssuranceSectionStatus.PARTIAL,
            items = items,
            lineage = lineage(ctx, supporting),
            gaps = gaps,
        )
    }

    /**
     * Checks authority rather than content. The owner must resolve to a canonical Executive, and
     * an owner other than the domain's canonical owner needs a delegation evidence id that exists
     * in the receipt evidence. A named approver that does not resolve, or that resolves to the
     * proposing Executive, adds a gap. The human-review item reports the gate state, but that
     * state never affects this section's status.
     */
    private fun approvalSection(ctx: Context): DecisionAssuranceSectionDto {
        val part = DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY
        if (!ctx.delivered) return withheld(ctx, part)
        val action = ctx.receipt.action
            ?: return DecisionAssuranceSectionDto(
                part = part,
                status = DecisionAssuranceSectionStatus.MISSING,
                gaps = listOf("There is no recommended action whose authority can be checked."),
            )
        val gaps = mutableListOf<String>()
        val items = mutableListOf<DecisionAssuranceItemDto>()
        val owner = ExecutiveRecommendationValidator.canonicalOwnerId(action.owner)
        val canonicalOwner = ExecutiveRecommendationValidator.canonicalDomainOwner(action.domain)
        if (owner == null) gaps += "The action owner does not resolve to a canonical Executive."
        else {
            items += item(
                "Action owner",
                "$owner; the canonical ${action.domain.name.pretty()} owner is $canonicalOwner.",
                DecisionAssuranceEpistemicStatus.HOST_DERIVED,
            )
            if (owner != canonicalOwner) {
                val evidenceId = action.delegatedAuthorityEvidenceId
                if (evidenceId != null && evidenceId in ctx.evidence) {
                    items += item(
                        "Delegated authority",
                        "Delegation evidence $evidenceId.",
                        DecisionAssuranceEpistemicStatus.HOST_DERIVED,
                        evidenceIds = listOf(evidenceId),
                    )
                } else {
                    gaps += "The owner is not the canonical domain owner and no delegation evidence is attached."
                }
            }
        }
        action.approver?.let { named ->
            val namedOwner = ExecutiveRecommendationValidator.canonicalOwnerId(named)
            items += item("Approver named by the proposal", namedOwner ?: "unrecognised approver", DecisionAssuranceEpistemicStatus.HOST_DERIVED)
            if (namedOwner == null) gaps += "The named approver does not resolve to a canonical authority."
            if (namedOwner == ctx.receipt.executiveId) gaps += "The proposing Executive cannot approve its own recommendation."
        }
        items += if (ctx.consequential) {
            item(
                "Required human review",
                "Founder review of this exact output version is required before any action. Gate state: ${ctx.gate.state.name.pretty()}.",
                DecisionAssuranceEpistemicStatus.HOST_DERIVED,
            )
        } else {
            item("Human review", "Not required by host policy for this output.", DecisionAssuranceEpistemicStatus.HOST_DERIVED)
        }
        // Lineage lists the delegation evidence only when the receipt holds it, matching the check
        // above; no claims or calculations are traced for this section.
        val evidenceIds = listOfNotNull(action.delegatedAuthorityEvidenceId).filter(ctx.evidence::containsKey)
        return DecisionAssuranceSectionDto(
            part = part,
            status = if (gaps.isEmpty()) DecisionAssuranceSectionStatus.COMPLETE else DecisionAssuranceSectionStatus.PARTIAL,
            items = items,
            lineage = lineage(ctx, emptyList(), extraEvidenceIds = evidenceIds),
            gaps = gaps,
        )
    }

    /**
     * Success metrics come only from the paired candidate, so without one the section gets a gap
     * and cannot be COMPLETE. A metric must be a verified fact or calculated result whose basis
     * resolves; user-supplied facts are refused here, although evidenceSection accepts them. A
     * follow-up is kept only if it points at a kept metric, has a non-blank target and has a
     * review date strictly after input.now.
     */
    private fun outcomeSection(ctx: Context): DecisionAssuranceSectionDto {
        val part = DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP
        if (!ctx.delivered) return withheld(ctx, part)
        val gaps = mutableListOf<String>()
        if (ctx.candidate == null) gaps += "Success metrics are unavailable because the validated candidate was not supplied."
        val metricIds = ctx.candidate?.successMetricClaimIds.orEmpty()
        val metrics = metricIds.distinct().take(MAX_ITEMS).mapNotNull { id ->
            val claim = ctx.claims[id]
            // A null claim already fails the first test, since a null classification is not in
            // METRIC_BASIS; the explicit null check lets the smart cast reach basisResolves.
            if (claim?.classification !in METRIC_BASIS || claim == null || !basisResolves(ctx, claim)) {
                gaps += "Success metric $id is not a validated fact or calculation."
                null
            } else claim
        }
        val measurableIds = metrics.map { it.id }.toSet()
        val proposed = ctx.supplement?.followUps.orEmpty().take(MAX_ITEMS)
        // A follow-up whose reviewBy equals input.now is dropped; only strictly later dates pass.
        val followUps = proposed.filter { next ->
            next.metricClaimId in measurableIds && next.target.isNotBlank() && next.reviewBy > ctx.input.now
        }
        if (followUps.size != proposed.size) {
            ctx.notes += "FOLLOW_UP_UNRESOLVED"
            gaps += "A model-supplied follow-up was ignored because it has no validated metric, target or future review date."
        }
        val status = when {
            metrics.isEmpty() && followUps.isEmpty() -> DecisionAssuranceSectionStatus.MISSING
            metrics.isNotEmpty() && followUps.isNotEmpty() && gaps.isEmpty() -> DecisionAssuranceSectionStatus.COMPLETE
            else -> DecisionAssuranceSectionStatus.PARTIAL
        }
        if (metrics.isEmpty()) gaps += "No measurable success metric was recorded."
        if (followUps.isEmpty()) gaps += "No dated follow-up was recorded."
        return DecisionAssuranceSectionDto(
            part = part,
            status = status,
            items = metrics.map { claimItem(ctx, "Measurable outcome basis", it) } +
                followUps.map {
                    item(
                        "Follow-up",
                        "Target: ${clean(it.target, 240)}; review by ${it.reviewBy}.",
                        DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
                        claimId = it.metricClaimId,
                    )
                },
            lineage = lineage(ctx, metrics),
            gaps = gaps,
        )
    }

    /**
     * Every section except the question uses this when the receipt withholds delivery. It gives
     * MISSING, with the receipt outcome named in the gap.
     */
    private fun withheld(
        ctx: Context,
        part: DecisionAssuranceSection,
    ) = DecisionAssuranceSectionDto(
        part = part,
        status = DecisionAssuranceSectionStatus.MISSING,
        gaps = listOf("Advice was withheld by validation (${ctx.receipt.outcome.name}); no content is available to assure."),
    )

    /**
     * A fact resolves only if it cites at least one evidence id, every cited id exists in the
     * receipt, and at least one cited record has the same classification as the claim and exactly
     * the same statement as its text. Example: a VERIFIED_FACT citing two records fails if one id
     * is unknown, even when the other matches. A calculated result needs a known calculation with
     * a deterministic result. Every other classification never resolves.
     */
    private fun basisResolves(
        ctx: Context,
        claim: RecommendationClaimDto,
    ): Boolean = when (claim.classification) {
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationClaimClassification.USER_SUPPLIED_FACT ->
            claim.evidenceIds.isNotEmpty() &&
                claim.evidenceIds.all(ctx.evidence::containsKey) &&
                claim.evidenceIds.any {
                    // getValue cannot throw here, because the all check above has already
                    // confirmed that every cited id is present.
                    val source = ctx.evidence.getValue(it)
                    source.classification == claim.classification &&
                        source.statement == claim.text
                }
        RecommendationClaimClassification.CALCULATED_RESULT ->
            claim.calculationId
                ?.let(ctx.calculations::get)
                ?.deterministicResult != null
        else -> false
    }

    /**
     * Calculation ids come from the claims plus the extras, de-duplicated and limited to known
     * calculations. Evidence ids come from the claims, from each such calculation's inputs and FX
     * evidence, and from the extras, likewise limited to evidence the receipt holds. Unknown ids
     * are dropped without a gap.
     */
    private fun lineage(
        ctx: Context,
        claims: List<RecommendationClaimDto>,
        extraCalculationIds: Collection<String> = emptyList(),
        extraEvidenceIds: Collection<String> = emptyList(),
    ): DecisionAssuranceLineageDto {
        val calculationIds = (
            claims.mapNotNull { it.calculationId } + extraCalculationIds
        ).distinct().filter(ctx.calculations::containsKey)
        val calculationEvidence = calculationIds.flatMap { id ->
            val calculation = ctx.calculations.getValue(id)
            calculation.inputs.map { it.evidenceId } + calculation.fxEvidenceIds
        }
        val evidenceIds = (claims.flatMap { it.evidenceIds } + calculationEvidence + extraEvidenceIds)
            .distinct()
            .filter(ctx.evidence::containsKey)
        return DecisionAssuranceLineageDto(
            sourceClaimIds = claims.map { it.id }.distinct(),
            sourceEvidenceIds = evidenceIds,
            sourceCalculationIds = calculationIds,
            sourceRecords = evidenceIds.map {
                // getValue is backed by the filter above, which kept only ids present in
                // ctx.evidence.
                val evidence = ctx.evidence.getValue(it)
                DecisionAssuranceSourceDto(
                    evidenceId = evidence.id,
                    sourceType = evidence.sourceType,
                    sourceVersion = evidence.sourceVersion,
                    sourceTimestamp = evidence.sourceTimestamp,
                )
            },
        )
    }

    /**
     * Evidence ids shown on the item are limited to records the receipt holds; the epistemic
     * status comes from claimStatus.
     */
    private fun claimItem(
        ctx: Context,
        label: String,
        claim: RecommendationClaimDto,
    ) = item(
        label,
        claim.text,
        claimStatus(ctx, claim),
        claimId = claim.id,
        evidenceIds = claim.evidenceIds.filter(ctx.evidence::containsKey),
        calculationId = claim.calculationId,
    )

    /**
     * Maps claim classifications one to one, except that a calculated result backed by a
     * SCENARIO_RUNWAY_MONTHS calculation becomes SIMULATION; an unknown calculation id falls back
     * to CALCULATION. The when has no else branch, so a new classification needs a branch here.
     */
    private fun claimStatus(
        ctx: Context,
        claim: RecommendationClaimDto,
    ) = when (claim.classification) {
        RecommendationClaimClassification.VERIFIED_FACT -> DecisionAssuranceEpistemicStatus.VERIFIED_FACT
        RecommendationClaimClassification.USER_SUPPLIED_FACT -> DecisionAssuranceEpistemicStatus.USER_SUPPLIED_FACT
        RecommendationClaimClassification.CALCULATED_RESULT -> {
            val calculation = claim.calculationId?.let(ctx.calculations::get)
            if (calculation?.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS) {
                DecisionAssuranceEpistemicStatus.SIMULATION
            } else {
                DecisionAssuranceEpistemicStatus.CALCULATION
            }
        }
        RecommendationClaimClassification.ASSUMPTION -> DecisionAssuranceEpistemicStatus.ASSUMPTION
        RecommendationClaimClassification.ESTIMATE -> DecisionAssuranceEpistemicStatus.ESTIMATE
        RecommendationClaimClassification.HYPOTHESIS -> DecisionAssuranceEpistemicStatus.HYPOTHESIS
        RecommendationClaimClassification.UNKNOWN -> DecisionAssuranceEpistemicStatus.UNKNOWN
        RecommendationClaimClassification.RECOMMENDATION -> DecisionAssuranceEpistemicStatus.RECOMMENDATION
    }

    /**
     * Applies the same scenario rule as claimStatus, to calculations shown directly in the
     * commercial section.
     */
    private fun calculationStatus(calculation: RecommendationCalculationResultDto) =
        if (calculation.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS) {
            DecisionAssuranceEpistemicStatus.SIMULATION
        } else {
            DecisionAssuranceEpistemicStatus.CALCULATION
        }

    /**
     * A calculation is financial if it has a currency, is one of the four FINANCIAL_KINDS, or
     * reports original amounts in any currency.
     */
    private fun RecommendationCalculationResultDto.isFinancial() = currency != null ||
        kind in FINANCIAL_KINDS ||
        originalAmountsByCurrency.isNotEmpty()

    /**
     * Subtotals are labelled as covering only supplied inputs; other kinds use their name made
     * readable, for example NET_MONTHLY_BURN becomes net monthly burn.
     */
    private fun calculationLabel(calculation: RecommendationCalculationResultDto) =
        if (calculation.kind == RecommendationCalculationKind.INPUT_SUBTOTAL) {
            "Supplied-input subtotal (coverage not established)"
        } else {
            calculation.kind.name.pretty()
        }

    /**
     * Example: an ESCALATE_DECISION action in FINANCE whose owner does not resolve reads "escalate
     * decision in the finance domain, owned by an unrecognised owner."
     */
    private fun describe(action: RecommendationActionDto): String {
        val owner = ExecutiveRecommendationValidator.canonicalOwnerId(action.owner) ?: "an unrecognised owner"
        return "${action.kind.name.pretty()} in the ${action.domain.name.pretty()} domain, owned by $owner."
    }

    /**
     * Every item passes through here, so labels are cleaned to 160 characters and statements to
     * 600; ids pass through unchanged.
     */
    private fun item(
        label: String,
        statement: String,
        status: DecisionAssuranceEpistemicStatus,
        claimId: String? = null,
        evidenceIds: List<String> = emptyList(),
        calculationId: String? = null,
    ) = DecisionAssuranceItemDto(
        label = clean(label, 160),
        statement = clean(statement),
        status = status,
        sourceClaimId = claimId,
        sourceEvidenceIds = evidenceIds,
        sourceCalculationId = calculationId,
    )

    /**
     * Keeps the first 32 distinct ids and maps each to its claim, adding one gap worded with
     * description for each unknown id; no basis check is made.
     */
    private fun resolve(
        ctx: Context,
        gaps: MutableList<String>,
        ids: List<String>,
        description: String,
    ): List<RecommendationClaimDto> = ids.distinct().take(MAX_ITEMS).mapNotNull { id ->
        ctx.claims[id].also { if (it == null) gaps += "$description claim $id is not in the validated receipt." }
    }

    private fun String.pretty() = lowercase().replace('_', ' ')
    /**
     * Runs of control, format and line-separator characters become spaces, whitespace runs
     * collapse to one space, and the result is trimmed before it is cut, so max counts cleaned
     * characters. Example: two words separated by a newline and a tab come out separated by a
     * single space. The function is internal so other code in the module can share it.
     */
    internal fun clean(text: String, max: Int = MAX_TEXT) = text
        .replace(CONTROL_CHARACTERS, " ")
        .replace(WHITESPACE, " ")
        .trim()
        .take(max)

    /**
     * A per-build view over the input that every section reads. notes is the same list build
     * created, so appends made here and in the sections reach the record.
     */
    private class Context(
        val input: ExecutiveDecisionAssuranceInput,
        val candidate: ExecutiveRecommendationDto?,
        val question: String?,
        val consequential: Boolean,
        val gate: HumanReviewGateDto,
        val notes: MutableList<String>,
    ) {
        val receipt = input.receipt
        val delivered = receipt.permitsDelivery
        // When the receipt withholds delivery no claims are exposed, so no claim can resolve;
        // evidence and calculations are indexed in every case. If two entries share an id,
        // associateBy keeps the last one.
        val claims = if (delivered) receipt.claims.associateBy(RecommendationClaimDto::id) else emptyMap()
        val evidence = receipt.evidence.associateBy(RecommendationEvidenceDto::id)
        val calculations = receipt.calculations.associateBy(RecommendationCalculationResultDto::calculationId)
        // The supplement is used only for a delivered receipt and only with this exact contract
        // version string. A supplement that fails the version check is dropped with a note; one
        // supplied with a withheld receipt is dropped without a note.
        val supplement = if (!delivered) null else input.supplement?.takeIf {
            it.contractVersion == "executive-decision-assurance-v1"
        }.also { parsed ->
            if (input.supplement != null && parsed == null) notes += "SUPPLEMENT_VERSION_UNSUPPORTED"
        }
    }

    /**
     * Serves both as the required approver id on the gate and as the reviewer role isFounderHuman
     * accepts, in any letter case.
     */
    const val FOUNDER = "FOUNDER"
    /**
     * An action in any of these domains makes the output consequential.
     */
    private val CONSEQUENTIAL_DOMAINS = setOf(
        RecommendationAuthorityDomain.FINANCE,
        RecommendationAuthorityDomain.SECURITY,
        RecommendationAuthorityDomain.COMPANY,
    )
    /**
     * Claim kinds accepted as supporting evidence; METRIC_BASIS below leaves out user-supplied
     * facts, so success metrics need independent verification.
     */
    private val EVIDENCE_BASIS = setOf(
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationClaimClassification.USER_SUPPLIED_FACT,
        RecommendationClaimClassification.CALCULATED_RESULT,
    )
    private val METRIC_BASIS = setOf(
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationClaimClassification.CALCULATED_RESULT,
    )
    /**
     * Calculation kinds that count as financial even without a currency.
     */
    private val FINANCIAL_KINDS = setOf(
        RecommendationCalculationKind.GROSS_MARGIN_PERCENT,
        RecommendationCalculationKind.NET_MONTHLY_BURN,
        RecommendationCalculationKind.RUNWAY_MONTHS,
        RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
    )
}
