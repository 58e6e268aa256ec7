package app.host.persistence

/** Canonical immutable field set hashed into an executive-output envelope. */
data class ExecutiveOutputEnvelopeFields(
    val workItemId: String,
    val workItemTenantId: String,
    val objectiveId: String,
    val executiveId: String,
    val modelId: String,
    val tenantId: String,
    val workerRunId: String,
    val bodySha256: String,
    val version: String,
    val generatedAt: String,
    val reportingPeriodStart: String?,
    val reportingPeriodEnd: String?,
    val sourceObserveCycleId: String?,
    val evidenceReferencesJson: String,
    val confidence: String?,
    val executiveVersion: String,
)
