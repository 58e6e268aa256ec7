package app.host.executive

import app.shared.contracts.http.RecommendationConflictDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState

class ExecutiveRecommendationValidator {
    private fun reportingMonth(source: RecommendationEvidenceDto): String? =
        source.sourceLineage
            ?.takeIf { it.contractVersion == "executive-source-lineage-v1" }
            ?.reportingPeriod
            ?.takeIf { it.length == 7 && REPORTING_MONTH.matches(it) }

    internal fun sourceConflicts(
        context: ExecutiveRecommendationContext,
        referencedEvidenceIds: Set<String>,
    ): List<RecommendationConflictDto> {
        val positions = sourcePositions(context, referencedEvidenceIds)
        val byId = positions.associateBy { it.id }
        val links = contradictionLinks(byId)
        // Positions are grouped by subject; each subject yields at most one conflict, and subjects
        // with no disagreement and no explicit contradiction yield none.
        return positions.groupBy { it.subject }.mapNotNull { (subject, values) ->
            val conflictIds = linkedSetOf<String>()
            if (values.asSequence().mapNotNull(::reportingMonth).distinct().take(2).count() < 2) {
                // Without two distinct reporting months, any differing source position puts the whole field in conflict.
                val first = values.firstOrNull()
                if (first != null && values.drop(1).any { !sameSourcePosition(first, it) }) {
                    conflictIds += values.map { it.id }
                }
            } else {
                // With two or more distinct reporting months, only pairs that are not comparable
                // across months and disagree in position count as conflicting.
                for ((index, left) in values.withIndex()) {
                    for (right in values.drop(index + 1)) {
                        if (!differentComparableReportingMonths(left, right, context) && !sameSourcePosition(left, right)) {
                            conflictIds += left.id
                            conflictIds += right.id
                        }
                    }
                }
            }
            // Links run both ways, so evidence outside this subject that names, or is named by, a
            // member here is pulled in as a participant.
            val linked = values.flatMap { links[it.id].orEmpty() }.distinct().map(byId::getValue)
            val explicit = values.any {
                it.state == RecommendationEvidenceState.CONTRADICTORY || it.contradictoryEvidenceIds.isNotEmpty()
            } || linked.isNotEmpty()
            if (!explicit && conflictIds.isEmpty()) return@mapNotNull null
            // An explicit contradiction keeps every position in the subject plus linked ones;
            // otherwise only the pairs found disagreeing are kept.
            val participants = if (explicit) values + linked else values.filter { it.id in conflictIds }
            RecommendationConflictDto(
                field = subject,
                evidenceIds = participants.distinctBy { it.id }.map { it.id },
                "Obtain current authoritative evidence resolving this field; preserve both source positions.",
                preservedStatementsByEvidenceId = participants.associate { it.id to it.statement },
            )
        }
    }

    private fun contradictionLinks(
        byId: Map<String, RecommendationEvidenceDto>,
    ): Map<String, Set<String>> {
        val links = mutableMapOf<String, MutableSet<String>>()
        byId.values.forEach { item ->
            item.contradictoryEvidenceIds.filter { it in byId }.forEach { other ->
                links.getOrPut(item.id) { linkedSetOf() } += other
                // The reverse link is recorded too, so a contradiction declared on one side is
                // found from either evidence id.
                links.getOrPut(other) { linkedSetOf() } += item.id
            }
        }
        return links
    }

    private companion object {
        val REPORTING_MONTH = Regex("""\A\d{4}-\d{2}\z""")
    }
}
