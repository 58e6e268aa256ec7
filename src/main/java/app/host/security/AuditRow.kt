/*
 * Holds one security audit record with sequence number, event type, tenant, optional actor and
 * target details, policy version, result, evidence references, and previous and own row hashes.
 */
package app.host.security

data class AuditRow(
    val seq: Long,
    val type: SecurityAuditType,
    val tenantId: String,
    val userId: String?,
    val executiveId: String?,
    val actionType: String?,
    val target: String?,
    val policyVersion: String?,
    val result: AuditResult,
    val evidenceRefs: List<String>,
    val detail: String?,
    val prevHash: String,
    val rowHash: String,
    val recordedAt: String,
)
