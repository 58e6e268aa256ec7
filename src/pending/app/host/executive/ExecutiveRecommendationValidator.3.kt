package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationContract
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus

class ExecutiveRecommendationValidator {
    private fun structuredContractAction(
        candidate: ExecutiveRecommendationDto?,
        decodeFailures: List<String>,
    ): String {
        val base = "Return the structured recommendation contract; unstructured model prose is retained for diagnostics only."
        val reasons = candidate?.let {
            listOf("contractVersion must be one of ${ExecutiveRecommendationContract.SUPPORTED_VERSIONS.sorted().joinToString(", ")}")
        } ?: decodeFailures.take(3) + listOfNotNull(decodeFailures.size.minus(3).takeIf { it > 0 }?.let { "$it more" })
        return if (reasons.isEmpty()) base else "$base Reasons: ${reasons.joinToString("; ")}."
    }

    internal fun validEvidence(
        e: RecommendationEvidenceDto,
        ctx: ExecutiveRecommendationContext,
    ): Boolean = e.id.isNotBlank() &&
        e.tenantId == ctx.tenantId &&
        e.companyId == ctx.companyId &&
        e.sourceType.isNotBlank() &&
        e.sourceVersion.isNotBlank() &&
        e.sourceTimestamp <= ctx.now &&
        e.state == RecommendationEvidenceState.COMPLETE &&
        e.retrievalStatus == RecommendationRetrievalStatus.RETRIEVED &&
        e.validUntil?.let { ctx.now < it } ?: true

    private fun sourcePositions(
        context: ExecutiveRecommendationContext,
        referencedEvidenceIds: Set<String>,
    ): List<RecommendationEvidenceDto> {
        val sameScopeEvidence = context.evidence.filter {
            it.tenantId == context.tenantId && it.companyId == context.companyId
        }
        // Duplicate ids keep the last in-scope entry.
        val evidenceById = sameScopeEvidence.associateBy(RecommendationEvidenceDto::id)
        val evidenceBySubject = evidenceById.values.groupBy(RecommendationEvidenceDto::subject)
        // A subject counts as multi-month once two distinct reporting months are seen; take(2)
        // stops the scan there.
        val multiMonthSubjects = evidenceBySubject.filterValues { items ->
            items.asSequence().mapNotNull { it.reportingMonthOrNull() }.distinct().take(2).count() == 2
        }.keys
        val links = contradictionLinks(evidenceById)
        val selected = linkedSetOf<String>()
        val expandedSubjects = linkedSetOf<String>()
        val pending = ArrayDeque<String>()
        // Queues each in-scope evidence id at most once.
        fun select(id: String) {
            if (id in evidenceById && selected.add(id)) pending += id
        }
        referencedEvidenceIds.forEach(::select)
        while (pending.isNotEmpty()) {
            val current = evidenceById.getValue(pending.removeFirst())
            // Subjects spanning several months are re-expanded for every selected item so each
            // month's comparable evidence is pulled in; single-month subjects expand only on first
            // visit.
            if (current.subject in multiMonthSubjects || expandedSubjects.add(current.subject)) {
                evidenceBySubject.getValue(current.subject)
                    .filterNot { differentComparableReportingMonths(current, it, context) }
                    .forEach { select(it.id) }
            }
            // Contradiction links are followed transitively through the queue, so contradicting
            // evidence joins the selection alongside what it contradicts.
            links[current.id].orEmpty().forEach(::select)
        }
        // Output keeps the context's evidence order, not selection order; ids outside tenant and
        // company scope never appear.
        return evidenceById.values.filter { it.id in selected }
    }

}
