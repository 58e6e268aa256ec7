/*
 * Holds one executive output for persistence and checks it when constructed. Blank text fields, a
 * non-positive version, a half-set or inverted reporting period, and a blank cycle id or evidence
 * entry are rejected with IllegalArgumentException.
 */
package app.host.persistence

import app.shared.domain.Id
import app.shared.domain.KnowledgeConfidence
import kotlinx.datetime.Instant

/**
 * Keeps the generated copy as public as the class despite the private constructor. Copy still runs
 * init, so every copy is checked too.
 */
@ExposedCopyVisibility
data class ExecutiveOutputWrite private constructor(
    val tenantId: String,
    val workerRunId: Id,
    val body: String,
    val version: String,
    val generatedAt: Instant,
    val executiveVersion: Int,
    val reportingPeriodStart: Instant? = null,
    val reportingPeriodEnd: Instant? = null,
    val sourceObserveCycleId: String? = null,
    val evidenceReferences: List<String> = emptyList(),
    val confidence: KnowledgeConfidence? = null,
) {
    init {
        require(tenantId.isNotBlank()) { "executive output tenant id is blank" }
        require(body.isNotBlank()) { "executive output body is blank" }
        require(version.isNotBlank()) { "executive output version is blank" }
        require(executiveVersion > 0) { "executive version must be positive" }
        // The bounds must be both set or both null; for example, a start with no end fails here.
        require((reportingPeriodStart == null) == (reportingPeriodEnd == null)) {
            "executive output reporting period requires both start and end"
        }
        // Once the previous check passes, the null cases only hold when both bounds are null.
        // Equal start and end fail, because the end must be strictly later.
        require(
            reportingPeriodStart == null ||
                reportingPeriodEnd == null ||
                reportingPeriodStart < reportingPeriodEnd,
        ) { "executive output reporting period end must be after start" }
        require(sourceObserveCycleId == null || sourceObserveCycleId.isNotBlank()) {
            "executive output Observe cycle id is blank"
        }
        require(evidenceReferences.none { it.isBlank() }) {
            "executive output evidence reference is blank"
        }
    }
}
