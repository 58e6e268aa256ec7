/*
 * Holds one stored executive output as plain text: every field is a nullable String, so
 * timestamps, hashes, confidence and evidence JSON arrive unparsed and unchecked.
 */
package app.host.persistence

/**
 * As a data class, equality, hashing and copy use all 21 fields, and componentN follows
 * declaration order, so reordering fields changes positional destructuring.
 */
data class ExecutiveOutputStorageRecord(
    val workItemId: String?,
    val workItemTenantId: String?,
    val workItemWorkerRunIds: String?,
    val objectiveId: String?,
    val executiveId: String?,
    val modelId: String?,
    val tenantId: String?,
    val workerRunId: String?,
    val body: String?,
    val sha256: String?,
    val envelopeSha256: String?,
    val version: String?,
    val generatedAt: String?,
    val generatedAtEpochSeconds: String?,
    val generatedAtNanoseconds: String?,
    val executiveVersion: String?,
    val reportingPeriodStart: String?,
    val reportingPeriodEnd: String?,
    val sourceObserveCycleId: String?,
    val evidenceReferencesJson: String?,
    val confidence: String?,
)
