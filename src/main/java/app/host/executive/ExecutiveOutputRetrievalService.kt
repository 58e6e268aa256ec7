/*
 * Reads stored executive outputs for a tenant and turns each stored row into an
 * ExecutiveOutputSnapshot. Each snapshot reports the output as available, partial, malformed,
 * missing or of an unsupported version. The public entry points check their arguments, load rows
 * from ExecutiveRepository and pass each row to project. project gathers every storage problem
 * into one mutable list: bad fields, tenant mismatches, hash mismatches, lineage gaps and
 * evidence-receipt gaps. Any problem in that list yields a MALFORMED snapshot. Otherwise the
 * output version picks the path: structured revalidation through ExecutiveRecommendationRuntime,
 * or the Markdown section parser (parseOutput, parseActions, fields, normaliseField). Freshness is
 * judged against the caller's asOf and maxAge, not the system clock.
 */
package app.host.executive

import app.host.persistence.ExecutiveOutputEnvelopeFields
import app.host.persistence.ExecutiveOutputIntegrity
import app.host.persistence.ExecutiveOutputStorageRecord
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.ExecutiveRecommendationContract
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.domain.FreshnessState
import app.shared.domain.Id
import app.shared.domain.KnowledgeConfidence
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Holds no per-request state; every projection builds its own problem list, so one instance can
 * serve calls for different tenants.
 */
internal class ExecutiveOutputRetrievalService(
    private val executiveRepository: ExecutiveRepository,
) {
    /**
     * Result of parseOutput for a Markdown body; malformed() fills it with empty lists, UNKNOWN
     * approval and a single limitation naming the reason.
     */
    private data class ParsedOutput(
        val availability: ExecutiveOutputAvailability,
        val decision: String?,
        val facts: List<String>,
        val inferences: List<String>,
        val assumptions: List<String>,
        val businessImplications: List<String>,
        val recommendations: List<ExecutiveOutputRecommendation>,
        val decisionsRequired: List<String>,
        val risks: List<String>,
        val unknowns: List<String>,
        val approvalState: ExecutiveOutputApprovalState,
        val limitations: List<String>,
    )

    /**
     * Used only to decode the stored evidence-reference JSON array of strings; ignoreUnknownKeys
     * has no effect on a plain array.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Built once from the same repository, and used for decodeStored, revalidate and
     * legacyValidation on the structured and Markdown paths.
     */
    private val recommendationRuntime = ExecutiveRecommendationRuntime(executiveRepository)

    /**
     * Returns one snapshot per registered executive definition, in registry order, each produced
     * by latest. An executive with no stored output appears as a MISSING snapshot rather than
     * being left out.
     */
    fun latestForCanonicalTeam(
        tenantId: String,
        asOf: Instant,
        maxAge: Duration,
        sourceObserveCycleId: String? = null,
    ): List<ExecutiveOutputSnapshot> {
        // The checks repeat those in latest so that bad arguments fail even when the registry has
        // no definitions and latest is never called.
        require(tenantId.isNotBlank()) { "executive output tenant id is blank" }
        require(maxAge > Duration.ZERO) { "executive output max age must be positive" }
        // A blank cycle id is rejected, while null is passed on to the repository unchanged.
        sourceObserveCycleId?.let { require(it.isNotBlank()) { "executive output Observe cycle id is blank" } }
        return ExecutiveOutputExecutiveRegistry.definitions.map { definition ->
            latest(tenantId, definition.id, asOf, maxAge, sourceObserveCycleId)
        }
    }

    /**
     * Asks the repository for at most one row and projects the first one returned; which row comes
     * first is decided by the repository query. No row gives a MISSING snapshot.
     */
    fun latest(
        tenantId: String,
        executiveId: String,
        asOf: Instant,
        maxAge: Duration,
        sourceObserveCycleId: String? = null,
    ): ExecutiveOutputSnapshot {
        require(tenantId.isNotBlank()) { "executive output tenant id is blank" }
        require(executiveId.isNotBlank()) { "executive output executive id is blank" }
        require(maxAge > Duration.ZERO) { "executive output max age must be positive" }
        sourceObserveCycleId?.let { require(it.isNotBlank()) { "executive output Observe cycle id is blank" } }
        // The lookup may return null for an unregistered id. The id is not rejected; missing and
        // project then fall back to the raw id as name and "UNKNOWN" as role.
        val definition = ExecutiveOutputExecutiveRegistry.definition(executiveId)
        // The final argument 1 is the row limit passed to the repository.
        val row = executiveRepository
            .loadExecutiveOutputRowsForTenant(tenantId, executiveId, sourceObserveCycleId, 1)
            .firstOrNull()
            ?: return missing(tenantId, executiveId, sourceObserveCycleId, definition)
        return project(row, tenantId, asOf, maxAge, definition)
    }

    /**
     * No executive is known before the row is loaded, so the not-found snapshot uses "UNKNOWN" for
     * id, name and role. When a row exists, its own stored executive id selects the definition.
     */
    fun forWorkItem(
        tenantId: String,
        workItemId: Id,
        asOf: Instant,
        maxAge: Duration,
    ): ExecutiveOutputSnapshot {
        require(tenantId.isNotBlank()) { "executive output tenant id is blank" }
        require(maxAge > Duration.ZERO) { "executive output max age must be positive" }
        val row = executiveRepository.loadExecutiveOutputForWorkItemForTenant(workItemId, tenantId)
            ?: return ExecutiveOutputSnapshot(
                availability = ExecutiveOutputAvailability.MISSING,
                executiveId = "UNKNOWN",
                executiveName = "UNKNOWN",
                executiveRole = "UNKNOWN",
                tenantId = tenantId,
                workItemId = workItemId.toString(),
                limitations = listOf("No durable actual Executive V2 output exists for this tenant and work item."),
            )
        // A null or blank stored executive id gives a null definition here; project then records
        // the missing executive id as a storage problem.
        val definition = row.executiveId?.takeIf(String::isNotBlank)?.let(ExecutiveOutputExecutiveRegistry::definition)
        return project(row, tenantId, asOf, maxAge, definition)
    }

    /**
     * The limit must lie in 1..100 and defaults to 20. Each row is projected on its own, so one
     * damaged row becomes its own MALFORMED entry instead of failing the whole list.
     */
    fun history(
        tenantId: String,
        executiveId: String,
        asOf: Instant,
        maxAge: Duration,
        limit: Int = 20,
    ): List<ExecutiveOutputSnapshot> {
        require(tenantId.isNotBlank()) { "executive output tenant id is blank" }
        require(executiveId.isNotBlank()) { "executive output executive id is blank" }
        require(maxAge > Duration.ZERO) { "executive output max age must be positive" }
        require(limit in 1..100) { "executive output history limit must be between 1 and 100" }
        val definition = ExecutiveOutputExecutiveRegistry.definition(executiveId)
        return executiveRepository
            .loadExecutiveOutputRowsForTenant(tenantId, executiveId, limit = limit)
            .map { project(it, tenantId, asOf, maxAge, definition) }
    }

    /**
     * Builds the not-found snapshot; the single limitation names the requested Observe cycle when
     * one was given, and otherwise speaks of the tenant and executive.
     */
    private fun missing(
        tenantId: String,
        executiveId: String,
        sourceObserveCycleId: String?,
        definition: ExecutiveOutputExecutiveDefinition?,
    ) = ExecutiveOutputSnapshot(
        availability = ExecutiveOutputAvailability.MISSING,
        executiveId = executiveId,
        executiveName = definition?.name ?: executiveId,
        executiveRole = definition?.role ?: "UNKNOWN",
        tenantId = tenantId,
        sourceObserveCycleId = sourceObserveCycleId,
        limitations = listOf(
            sourceObserveCycleId?.let {
                "No durable actual Executive V2 output is bound to Observe cycle $it."
            } ?: "No durable actual Executive V2 output exists for this tenant and executive.",
        ),
    )

    /**
     * Runs every check before deciding the outcome, so a MALFORMED snapshot lists all problems
     * found, not just the first. The order is: parse fields, check presence and tenants, recompute
     * the body and envelope hashes, check lineage, load evidence, match the receipt, then compute
     * freshness. Only a row with no problems reaches the version-specific structured or Markdown
     * path.
     */
    private fun project(
        row: ExecutiveOutputStorageRecord,
        requestedTenantId: String,
        asOf: Instant,
        maxAge: Duration,
        definition: ExecutiveOutputExecutiveDefinition?,
    ): ExecutiveOutputSnapshot {
        // Shared with the parse helpers and freshness, which append to it; any entry at the return
        // decision makes the snapshot MALFORMED.
        val storageProblems = mutableListOf<String>()
        // Blank strings count as absent here, so they are reported as missing and left out of both
        // the envelope hash and the evidence references.
        val workItemId = row.workItemId?.takeIf(String::isNotBlank)
        val objectiveId = row.objectiveId?.takeIf(String::isNotBlank)
        val executiveId = row.executiveId?.takeIf(String::isNotBlank)
        val storedTenantId = row.tenantId?.takeIf(String::isNotBlank)
        val workerRunId = row.workerRunId?.takeIf(String::isNotBlank)
        val body = row.body?.takeIf(String::isNotBlank)
        val outputSha256 = row.sha256?.takeIf(String::isNotBlank)
        val outputEnvelopeSha256 = row.envelopeSha256?.takeIf(String::isNotBlank)
        val outputVersion = row.version?.takeIf(String::isNotBlank)
        // These three values keep the stored text unchanged, with no blank filtering, and go into
        // the envelope hash exactly as stored.
        val workItemTenantId = row.workItemTenantId
        val generatedAtText = row.generatedAt
        val evidenceReferencesJson = row.evidenceReferencesJson
        val generatedAt = parseInstant(row.generatedAt, "generation time", storageProblems)
        // Epoch seconds and nanoseconds form a separate stored sort key that is compared with the
        // parsed generation time below.
        val generatedAtEpochSeconds = parseLong(row.generatedAtEpochSeconds, "generation epoch seconds", storageProblems)
        val generatedAtNanoseconds = parseNanoseconds(row.generatedAtNanoseconds, storageProblems)
        // Must parse to a value in 1..Int.MAX_VALUE, or a problem is recorded and the value is
        // null.
        val executiveVersion = parsePositiveInt(row.executiveVersion, "executive version", storageProblems)
        // Optional as a whole, but both bounds must be present together; see parseReportingPeriod.
        val reportingPeriod = parseReportingPeriod(row, storageProblems)
        // Absent confidence is allowed and only yields a limitation later; an unrecognised name is
        // a storage problem.
        val confidence = parseConfidence(row.confidence, storageProblems)
        val storedEvidenceRefs = parseEvidenceReferences(evidenceReferencesJson, storageProblems)

        // A null stored tenant also counts as a mismatch, because the requested tenant id is never
        // blank here.
        if (storedTenantId != requestedTenantId) {
            storageProblems += "Persisted output tenant does not match the authenticated tenant."
        }
        if (workItemId == null) storageProblems += "Persisted output work-item id is missing."
        if (objectiveId == null) storageProblems += "Persisted output objective id is missing."
        if (executiveId == null) storageProblems += "Persisted output executive id is missing."
        if (workerRunId == null) storageProblems += "Persisted output worker-run id is missing."
        if (body == null) storageProblems += "Persisted output body is missing."
        if (outputSha256 == null) storageProblems += "Persisted output SHA-256 is missing."
        if (outputEnvelopeSha256 == null) storageProblems += "Persisted output envelope SHA-256 is missing."
        if (outputVersion == null) storageProblems += "Persisted output version is missing."
        // Runs only when all three values parsed, since parse failures were already recorded.
        // Example: generation time at epoch second 100 plus 5 ns, stored as key 100/6, adds the
        // mismatch problem.
        if (generatedAt != null && generatedAtEpochSeconds != null && generatedAtNanoseconds != null &&
            (
                generatedAt.epochSeconds != generatedAtEpochSeconds ||
                    generatedAt.nanosecondsOfSecond != generatedAtNanoseconds
            )
        ) {
            storageProblems += "Persisted output chronological sort key does not match generation time."
        }
        // With no body this is null. A present stored hash then also fails the comparison, so a
        // missing body reports both "missing" and "does not match".
        val actualSha256 = body?.let(ExecutiveOutputIntegrity::bodySha256)
        if (outputSha256 != null && actualSha256 != outputSha256) {
            storageProblems += "Persisted output SHA-256 does not match the output body."
        }
        // Recompute the envelope hash only when every immutable field it covers is present.
        val actualEnvelopeSha256 = if (
            workItemId != null &&
            workItemTenantId != null &&
            objectiveId != null &&
            executiveId != null &&
            storedTenantId != null &&
            workerRunId != null &&
            outputSha256 != null &&
            outputVersion != null &&
            generatedAtText != null &&
            evidenceReferencesJson != null &&
            executiveVersion != null
        ) {
            // The envelope covers the stored body hash rather than the body itself: body changes
            // are caught by the body-hash check and metadata changes by this one. Optional fields
            // go in as stored, and a null model id is replaced by an empty string first.
            ExecutiveOutputIntegrity.envelopeSha256(
                ExecutiveOutputEnvelopeFields(
                    workItemId = workItemId,
                    workItemTenantId = workItemTenantId,
                    objectiveId = objectiveId,
                    executiveId = executiveId,
                    executiveVersion = executiveVersion.toString(),
                    tenantId = storedTenantId,
                    workerRunId = workerRunId,
                    bodySha256 = outputSha256,
                    version = outputVersion,
                    generatedAt = generatedAtText,
                    reportingPeriodStart = row.reportingPeriodStart,
                    reportingPeriodEnd = row.reportingPeriodEnd,
                    sourceObserveCycleId = row.sourceObserveCycleId,
                    evidenceReferencesJson = evidenceReferencesJson,
                    confidence = row.confidence,
                    modelId = row.modelId ?: "",
                ),
            )
        } else {
            // If any covered field is missing, no envelope hash is computed, and a stored envelope
            // hash is then always reported as not matching.
            null
        }
        if (outputEnvelopeSha256 != null && actualEnvelopeSha256 != outputEnvelopeSha256) {
            storageProblems += "Persisted output envelope SHA-256 does not match its immutable metadata."
        }
        // Compares the raw owning work-item tenant, so a null value also counts as a mismatch.
        if (row.workItemTenantId != requestedTenantId) {
            storageProblems += "Owning work-item tenant does not match the authenticated tenant."
        }
        // The worker-run id must appear in the comma-separated lineage; empty entries are dropped,
        // and the entries are not trimmed. Example: lineage "a,,b" accepts run "b" but not "c" or
        // " b".
        if (workerRunId != null && row.legacyWorkerRunIdsCsv.orEmpty().split(',').filter(String::isNotBlank).none {
                it == workerRunId
            }
        ) {
            storageProblems += "Persisted output worker-run id is absent from the owning work-item lineage."
        }

        // Prefers the stored executive id, then the caller's definition, then "UNKNOWN".
        val resolvedExecutiveId = executiveId ?: definition?.id ?: "UNKNOWN"
        // A stored id that is not registered keeps the caller-supplied definition, which may
        // itself be null.
        val resolvedDefinition = ExecutiveOutputExecutiveRegistry.definition(resolvedExecutiveId) ?: definition
        // Evidence is loaded only when both the work-item and objective ids exist, and only
        // entries for this executive and objective are kept.
        val evidence = if (workItemId == null || objectiveId == null) {
            emptyList()
        } else {
            try {
                executiveRepository.loadEvidenceForWorkItem(Id(workItemId))
                    .filter { it.executiveId == resolvedExecutiveId && it.objectiveId == objectiveId }
            } catch (_: Throwable) {
                storageProblems += "Executive output evidence could not be decoded."
                emptyList()
            }
        }
        // The output must have exactly one durable receipt whose hash is the envelope hash.
        if (workItemId != null && outputEnvelopeSha256 != null) {
            // The receipt is found by this fixed content reference built from the work-item id.
            val outputReceiptRef = "work-item:$workItemId#executive-output"
            val outputReceipts = evidence.filter { it.contentRef == outputReceiptRef }
            when {
                // Zero receipts and several receipts both fail here; single() below is reached
                // only when exactly one exists.
                outputReceipts.size != 1 ->
                    storageProblems += "Executive output has no unique durable evidence receipt."
                outputReceipts.single().contentHash != outputEnvelopeSha256 ->
                    storageProblems += "Executive output evidence receipt does not match the immutable envelope SHA-256."
            }
        }
        // Order: stored references, then prefixed ids and hashes, then each evidence id and its
        // content reference. Blank entries are removed, and distinct keeps the first occurrence of
        // each repeated value.
        val evidenceReferences = buildList {
            addAll(storedEvidenceRefs)
            if (workItemId != null) add("work-item:$workItemId")
            if (objectiveId != null) add("objective:$objectiveId")
            if (workerRunId != null) add("worker-run:$workerRunId")
            if (outputSha256 != null) add("sha256:$outputSha256")
            if (outputEnvelopeSha256 != null) add("envelope-sha256:$outputEnvelopeSha256")
            evidence.forEach { add("executive-evidence:${it.id}"); add(it.contentRef) }
        }.filter(String::isNotBlank).distinct()
        // Computed before the problem check because a generation time after asOf adds a problem of
        // its own.
        val freshness = this.freshness(generatedAt, asOf, maxAge, storageProblems)
        // The malformed snapshot keeps the metadata for diagnosis but never exposes the body:
        // markdown stays null.
        if (storageProblems.isNotEmpty()) {
            return ExecutiveOutputSnapshot(
                availability = ExecutiveOutputAvailability.MALFORMED,
                executiveId = resolvedExecutiveId,
                executiveName = resolvedDefinition?.name ?: resolvedExecutiveId,
                executiveRole = resolvedDefinition?.role ?: "UNKNOWN",
                tenantId = requestedTenantId,
                objectiveId = objectiveId,
                workItemId = workItemId,
                workerRunId = workerRunId,
                model = row.modelId,
                reportingPeriod = reportingPeriod,
                generatedAt = generatedAt,
                sourceObserveCycleId = row.sourceObserveCycleId,
                evidenceReferences = evidenceReferences,
                confidence = confidence,
                freshness = if (
                    actualSha256 == outputSha256 &&
                    actualEnvelopeSha256 == outputEnvelopeSha256
                ) {
                    // Both hash pairs are equal, which includes the case where stored and
                    // recomputed values are both null, so the age-based state is kept.
                    freshness
                } else {
                    // Any body or envelope hash mismatch overrides the age-based state, even if
                    // the output is recent.
                    FreshnessState.INVALIDATED
                },
                outputVersion = outputVersion,
                executiveVersion = executiveVersion,
                bodySha256 = outputSha256,
                envelopeSha256 = outputEnvelopeSha256,
                markdown = null,
                limitations = storageProblems.distinct(),
            )
        }

        // Structured recommendation outputs are revalidated against their authorised work item.
        if (
            outputVersion != null &&
            ExecutiveRecommendationContract.isSupported(outputVersion)
        ) {
            // The body cannot be null here: a missing body added a problem and returned above.
            val stored = recommendationRuntime.decodeStored(requireNotNull(body))
            // The work item is loaded again under the requested tenant, so a work item outside
            // that tenant gives null.
            val item = workItemId?.let { executiveRepository.loadWorkItemForTenant(Id(it), requestedTenantId) }
            // A body that fails to decode, or an unloadable work item, gives MALFORMED with one
            // fixed limitation and no evidence or hash fields.
            if (stored == null || item == null) {
                return ExecutiveOutputSnapshot(
                    availability = ExecutiveOutputAvailability.MALFORMED,
                    executiveId = resolvedExecutiveId,
                    executiveName = resolvedDefinition?.name ?: resolvedExecutiveId,
                    executiveRole = resolvedDefinition?.role ?: "UNKNOWN",
                    tenantId = requestedTenantId,
                    workItemId = workItemId,
                    outputVersion = outputVersion,
                    limitations = listOf(
                        "Structured output cannot be decoded and bound to its authorised work item.",
                    ),
                )
            }
            // Revalidates the stored recommendation against the current work item and asOf;
            // publicReceipt turns the result into the contract returned to callers.
            val validation = ExecutiveRecommendationRuntime.publicReceipt(
                recommendationRuntime.revalidate(item, requestedTenantId, stored, asOf),
            )
            // Markdown is exposed only when the revalidated contract permits delivery. Each
            // corrective action appears both as a required decision and as a limitation.
            return ExecutiveOutputSnapshot(
                availability = if (stored.candidate == null) {
                    ExecutiveOutputAvailability.PARTIAL
                } else {
                    ExecutiveOutputAvailability.AVAILABLE
                },
                executiveId = resolvedExecutiveId,
                executiveName = resolvedDefinition?.name ?: resolvedExecutiveId,
                executiveRole = resolvedDefinition?.role ?: "UNKNOWN",
                tenantId = requestedTenantId,
                objectiveId = objectiveId,
                workItemId = workItemId,
                workerRunId = workerRunId,
                model = validation.model.modelId,
                reportingPeriod = reportingPeriod,
                generatedAt = generatedAt,
                sourceObserveCycleId = row.sourceObserveCycleId,
                decision = validation.publicText,
                facts = validation.claims.filter {
                    // Verified and user-supplied facts become facts; claims with classifications
                    // not listed in these three filters appear in none of them.
                    it.classification in setOf(
                        RecommendationClaimClassification.VERIFIED_FACT,
                        RecommendationClaimClassification.USER_SUPPLIED_FACT,
                    )
                }.map(RecommendationClaimDto::text),
                inferences = validation.claims.filter {
                    // Only calculated results count as inferences.
                    it.classification == RecommendationClaimClassification.CALCULATED_RESULT
                }.map(RecommendationClaimDto::text),
                assumptions = validation.claims.filter {
                    // Assumptions, hypotheses and estimates are merged into one list.
                    it.classification in setOf(
                        RecommendationClaimClassification.ASSUMPTION,
                        RecommendationClaimClassification.HYPOTHESIS,
                        RecommendationClaimClassification.ESTIMATE,
                    )
                }.map(RecommendationClaimDto::text),
                decisionsRequired = validation.issues.map { it.correctiveAction }.distinct(),
                evidenceReferences = evidenceReferences,
                confidence = confidence,
                freshness = freshness,
                outputVersion = outputVersion,
                executiveVersion = executiveVersion,
                bodySha256 = outputSha256,
                envelopeSha256 = outputEnvelopeSha256,
                markdown = if (validation.permitsDelivery) validation.publicText else null,
                limitations = validation.limitations + validation.issues.map { it.correctiveAction },
                recommendationContract = validation,
            )
        }
        // Reached only with a non-null version, because a missing version returned as MALFORMED.
        // Any unrecognised version returns without exposing the body.
        if (outputVersion != "executive-v2-markdown-v1") {
            return ExecutiveOutputSnapshot(
                availability = ExecutiveOutputAvailability.UNSUPPORTED_VERSION,
                executiveId = resolvedExecutiveId,
                executiveName = resolvedDefinition?.name ?: resolvedExecutiveId,
                executiveRole = resolvedDefinition?.role ?: "UNKNOWN",
                tenantId = requestedTenantId,
                objectiveId = objectiveId,
                workItemId = workItemId,
                workerRunId = workerRunId,
                model = row.modelId,
                reportingPeriod = reportingPeriod,
                generatedAt = generatedAt,
                sourceObserveCycleId = row.sourceObserveCycleId,
                evidenceReferences = evidenceReferences,
                confidence = confidence,
                freshness = freshness,
                outputVersion = outputVersion,
                executiveVersion = executiveVersion,
                bodySha256 = outputSha256,
                envelopeSha256 = outputEnvelopeSha256,
                markdown = null,
                limitations = listOf(
                    "Output version '${outputVersion}' is not supported by executive-v2-markdown-v1.",
                ),
            )
        }

        // Cannot fail for the same reason as above; it also lets the compiler treat body as
        // non-null for the parsing below.
        requireNotNull(body)
        // The resolved executive id decides whether the synthesis section is required.
        val parsed = parseOutput(
            body = body,
            executiveId = resolvedExecutiveId,
        )
        // Producer-side gaps are added as limitations here rather than storage problems, so they
        // downgrade to PARTIAL instead of MALFORMED.
        val limitations = buildList {
            addAll(parsed.limitations)
            if (reportingPeriod == null) add("The producer did not supply a reporting period; none was inferred.")
            if (row.sourceObserveCycleId.isNullOrBlank()) add("The producer did not supply an Observe-cycle reference; none was inferred.")
            if (confidence == null) add("The producer did not supply output confidence; confidence remains UNKNOWN.")
            if (parsed.businessImplications.isEmpty()) {
                add("Business implication is not an explicit field in this Executive V2 output.")
            }
            if (parsed.facts.isNotEmpty()) {
                // Added whenever the parser found any FACT label, whatever the statement says.
                add("FACT-labelled statements remain unverified model claims until the Snapshot matches them to authoritative tenant evidence.")
            }
            add("Expected value, decision deadline and delay consequence are not explicit Executive V2 output fields.")
        }.distinct()
        // Example: a fully parsed body with no confidence becomes PARTIAL. A parser result of
        // PARTIAL or MALFORMED passes through unchanged.
        val availability = if (
            parsed.availability == ExecutiveOutputAvailability.AVAILABLE &&
            (reportingPeriod == null || row.sourceObserveCycleId.isNullOrBlank() || confidence == null)
        ) {
            ExecutiveOutputAvailability.PARTIAL
        } else {
            parsed.availability
        }
        // Legacy validation runs only when a work-item id exists and the tenant-scoped load finds
        // the item. Otherwise validation is null and decision, required decisions and contract are
        // all empty.
        val validation = workItemId?.let { workItemIdentifier ->
            executiveRepository.loadWorkItemForTenant(Id(workItemIdentifier), requestedTenantId)?.let { item ->
                ExecutiveRecommendationRuntime.publicReceipt(
                    recommendationRuntime.legacyValidation(
                        item = item,
                        tenantId = requestedTenantId,
                        rawOutput = body,
                        now = asOf,
                    ),
                )
            }
        }

        // Facts and inferences are returned empty and markdown is null here. The parsed body
        // contributes availability, approval state and limitations.
        return ExecutiveOutputSnapshot(
            availability = availability,
            executiveId = resolvedExecutiveId,
            executiveName = resolvedDefinition?.name ?: resolvedExecutiveId,
            executiveRole = resolvedDefinition?.role ?: "UNKNOWN",
            tenantId = requestedTenantId,
            objectiveId = objectiveId,
            workItemId = workItemId,
            workerRunId = workerRunId,
            model = row.modelId,
            reportingPeriod = reportingPeriod,
            generatedAt = generatedAt,
            sourceObserveCycleId = row.sourceObserveCycleId,
            decision = validation?.publicText,
            facts = emptyList(),
            inferences = emptyList(),
            decisionsRequired = validation?.issues?.map { it.correctiveAction } ?: emptyList(),
            evidenceReferences = evidenceReferences,
            confidence = confidence,
            freshness = freshness,
            approvalState = parsed.approvalState,
            outputVersion = outputVersion,
            executiveVersion = executiveVersion,
            bodySha256 = outputSha256,
            envelopeSha256 = outputEnvelopeSha256,
            markdown = null,
            limitations = (
                limitations +
                    (
                        validation?.issues
                            ?.map { it.correctiveAction }
                            .orEmpty()
                    )
            ),
            recommendationContract = validation,
        )
    }

    /**
     * A blank value is recorded as missing; a non-numeric or out-of-range Long is recorded as
     * malformed. Both return null.
     */
    private fun parseLong(value: String?, field: String, problems: MutableList<String>): Long? {
        if (value.isNullOrBlank()) {
            problems += "Persisted output $field is missing."
            return null
        }
        return value.toLongOrNull().also { if (it == null) problems += "Persisted output $field is malformed." }
    }

    /**
     * Example: "1000000000" parses as a Long but falls outside 0..999999999, so it is rejected.
     */
    private fun parseNanoseconds(value: String?, problems: MutableList<String>): Int? {
        val parsed = parseLong(value, "generation nanoseconds", problems) ?: return null
        if (parsed !in 0L..999_999_999L) {
            problems += "Persisted output generation nanoseconds are outside the valid range."
            return null
        }
        return parsed.toInt()
    }

    /**
     * Zero, negative values and values above Int.MAX_VALUE all record the same "must be positive"
     * message. Example: "2147483648" is rejected.
     */
    private fun parsePositiveInt(value: String?, field: String, problems: MutableList<String>): Int? {
        val parsed = parseLong(value, field, problems) ?: return null
        if (parsed !in 1L..Int.MAX_VALUE.toLong()) {
            problems += "Persisted output $field must be positive."
            return null
        }
        return parsed.toInt()
    }

    /**
     * Neither bound stored means no period and no problem. Blank but non-null bounds are passed on
     * and reported as missing by parseInstant.
     */
    private fun parseReportingPeriod(
        row: ExecutiveOutputStorageRecord,
        problems: MutableList<String>,
    ): ExecutiveOutputReportingPeriod? {
        if (row.reportingPeriodStart == null && row.reportingPeriodEnd == null) return null
        if (row.reportingPeriodStart == null || row.reportingPeriodEnd == null) {
            problems += "Persisted output reporting period is incomplete."
            return null
        }
        val start = parseInstant(row.reportingPeriodStart, "reporting-period start", problems)
        val end = parseInstant(row.reportingPeriodEnd, "reporting-period end", problems)
        if (start == null || end == null) return null
        // Equal start and end are rejected as well, so the period always has a positive length.
        if (start >= end) {
            problems += "Persisted output reporting-period end is not after its start."
            return null
        }
        return ExecutiveOutputReportingPeriod(start, end)
    }

    /**
     * enumValueOf matches the exact constant name, so case must match.
     */
    private fun parseConfidence(value: String?, problems: MutableList<String>): KnowledgeConfidence? {
        if (value.isNullOrBlank()) return null
        return runCatching { enumValueOf<KnowledgeConfidence>(value) }
            .getOrElse {
                problems += "Persisted output confidence '$value' is unsupported."
                null
            }
    }

    /**
     * Expects a JSON array of strings. A single blank entry, or any decode failure, discards the
     * whole list and records one problem.
     */
    private fun parseEvidenceReferences(value: String?, problems: MutableList<String>): List<String> {
        if (value.isNullOrBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(String.serializer()), value).also {
                require(it.none(String::isBlank)) { "persisted output evidence contains a blank reference" }
            }
        }.getOrElse {
            problems += "Persisted output evidence references are malformed."
            emptyList()
        }
    }

    private fun parseInstant(
        value: String?,
        field: String,
        problems: MutableList<String>,
    ): Instant? {
        if (value.isNullOrBlank()) {
            problems += "Persisted output $field is missing."
            return null
        }
        // Instant.parse expects ISO-8601 text; any failure is recorded as malformed.
        return runCatching { Instant.parse(value) }
            .getOrElse {
                problems += "Persisted output $field is malformed."
                null
            }
    }

    /**
     * No generation time gives UNKNOWN without a new problem, because the parse failure was
     * already recorded. Example: with a maxAge of one hour, an age of exactly one hour is CURRENT
     * and 61 minutes is STALE.
     */
    private fun freshness(
        generatedAt: Instant?,
        asOf: Instant,
        maxAge: Duration,
        problems: MutableList<String>,
    ): FreshnessState {
        if (generatedAt == null) return FreshnessState.UNKNOWN
        if (generatedAt > asOf) {
            problems += "Persisted output generation time is after the requested as-of time."
            return FreshnessState.INVALIDATED
        }
        return if (asOf - generatedAt > maxAge) FreshnessState.STALE else FreshnessState.CURRENT
    }

    /**
     * Normalises CRLF and lone CR line endings, splits the body into level-one sections, and
     * checks their presence, order and content.
     */
    private fun parseOutput(body: String, executiveId: String): ParsedOutput {
        val lines = body.replace("\r\n", "\n").replace('\r', '\n').lines()
        // Matches only a single "#" followed by whitespace, so "## Action 1" lines are not
        // level-one headings.
        val headingPattern = Regex("^#\\s+(.+?)\\s*$")
        val headings = lines.mapIndexedNotNull { index, line ->
            headingPattern.matchEntire(line)?.let { index to it.groupValues[1].trim() }
        }
        if (headings.isEmpty()) {
            return malformed("Output does not contain the Executive V2 level-one headings.")
        }
        // Duplicate headings, compared without case, make the whole body MALFORMED rather than
        // PARTIAL.
        if (headings.map { it.second.lowercase() }.distinct().size != headings.size) {
            return malformed("Output contains duplicate Executive V2 level-one headings.")
        }
        val required = buildList {
            add("Decision")
            add("Evidence")
            add("Uncertainty and contradictions")
            // The synthesis section is required only for executive id "colter" (any case), but
            // allowed for every executive.
            if (executiveId.equals("colter", ignoreCase = true)) add("Executive synthesis")
            add("Actions")
            add("Authority and handoffs")
        }
        val requiredOrder = required.map(String::lowercase)
        val allowedOrder = requiredOrder + "executive synthesis"
        val presentHeadings = headings.map { it.second.lowercase() }
        // Positions of the required headings that are present, in required order; missing ones are
        // skipped, so absence alone never fails the order check.
        val requiredPositions = requiredOrder.mapNotNull { name -> headings.firstOrNull { it.second.lowercase() == name }?.first }
        if (requiredPositions.zipWithNext().any { (left, right) -> left >= right }) {
            return malformed("Executive V2 level-one headings are out of order.")
        }
        // Fewer than two recognised headings is MALFORMED; two or more with gaps is PARTIAL
        // through limitations.
        if (presentHeadings.count { it in allowedOrder } < 2) {
            return malformed("Output does not contain enough recognised Executive V2 sections.")
        }

        // Each section runs to the next level-one heading or the end of the body, keyed by its
        // lowercased title; earlier duplicate rejection keeps the map keys unique.
        val sections = headings.mapIndexed { index, (lineIndex, title) ->
            val nextIndex = headings.getOrNull(index + 1)?.first ?: lines.size
            title.lowercase() to lines.subList(lineIndex + 1, nextIndex).joinToString("\n").trim()
        }.toMap()
        val limitations = mutableListOf<String>()
        required.forEach { title ->
            val content = sections[title.lowercase()]
            when {
                // Missing or empty required sections only add limitations, which makes the result
                // PARTIAL.
                content == null -> limitations += "Output is missing the '$title' section."
                content.isBlank() -> limitations += "Output has an empty '$title' section."
            }
        }
        headings.map { it.second }
            .filterNot { it.lowercase() in allowedOrder }
            .forEach { limitations += "Output contains unexpected level-one section '$it'." }
        // Any non-blank line before the first heading is reported.
        if (lines.take(headings.first().first).any(String::isNotBlank)) {
            limitations += "Output contains content before the first Executive V2 heading."
        }

        // Evidence lines are normalised first, so bullets and bold labels such as "- **FACT:** x"
        // become "FACT: x" before classification.
        val evidenceLines = sections["evidence"]
            .orEmpty()
            .lineSequence()
            .map(::normaliseField)
            .filter(String::isNotBlank)
            .toList()

        // Non-blank statements from the evidence section carrying the given label.
        fun classified(prefix: String): List<String> =
            evidenceLines.mapNotNull { line ->
                if (!line.startsWith("$prefix:", ignoreCase = true)) {
                    null
                } else {
                    // Takes everything after the first colon; a label with no text after it is
                    // dropped.
                    line.substringAfter(':').trim().takeIf(String::isNotBlank)
                }
            }

        // A line counts as classified if it starts with one of these labels plus a colon, in any
        // case. Repeated unclassified-line messages collapse to one through distinct at the end.
        val labelPrefixes = listOf("FACT", "INFERENCE", "UNKNOWN", "QUARANTINED", "ASSUMPTION", "HYPOTHESIS")
        if (evidenceLines.isEmpty()) limitations += "Output has no classified evidence statements."
        evidenceLines
            .filterNot { line -> labelPrefixes.any { line.startsWith("$it:", ignoreCase = true) } }
            .forEach { _ -> limitations += "Output contains an unclassified evidence statement." }

        // Each of the three uncertainty fields must be present and non-blank, matched by
        // lowercased label.
        val uncertaintyFields = fields(sections["uncertainty and contradictions"].orEmpty())
        listOf("unknowns", "conflict", "decision-changing evidence").forEach { name ->
            if (uncertaintyFields[name].isNullOrBlank()) {
                limitations += "Output is missing the '$name' uncertainty field."
            }
        }
        // parseActions appends its own limitations to the shared list.
        val actions = parseActions(sections["actions"].orEmpty(), limitations)
        val authority = fields(sections["authority and handoffs"].orEmpty())
        listOf("may do", "refuses", "handoff").forEach { name ->
            if (authority[name].isNullOrBlank()) {
                limitations += "Output is missing the '$name' authority field."
            }
        }

        val synthesis = fields(sections["executive synthesis"].orEmpty())
        val conflict = uncertaintyFields["conflict"]
        val quarantined = classified("QUARANTINED")
        val risks = buildList {
            // A conflict of "NONE EVIDENCED" (any case) is not counted as a risk.
            conflict?.takeIf { it.isNotBlank() && !it.equals("NONE EVIDENCED", ignoreCase = true) }?.let(::add)
            addAll(quarantined)
            actions.mapNotNull(ExecutiveOutputRecommendation::failureCondition).forEach(::add)
        }.distinct()
        val unknowns = buildList {
            addAll(classified("UNKNOWN"))
            uncertaintyFields["unknowns"]?.let(::add)
        }.distinct()
        val businessImplications = buildList {
            synthesis["trade-off"]?.let(::add)
            synthesis["resolution"]?.let(::add)
            synthesis["company recommendation"]?.let(::add)
        }.distinct()
        // Only actions gated "Founder/Operator" or "UNKNOWN" are kept; a null gate is skipped.
        // Example: owner absent, recommendation "Hire", executive "abc" gives "ABC: Hire".
        val decisionsRequired = actions.mapNotNull { action ->
            val gate = action.approvalGate?.trim()
            if (!gate.equals("Founder/Operator", ignoreCase = true) && !gate.equals("UNKNOWN", ignoreCase = true)) {
                null
            } else {
                action.recommendation?.let { "${action.owner ?: executiveId.uppercase()}: $it" }
            }
        }
        // Precedence: any Founder/Operator gate wins, then any UNKNOWN gate; all "None" means not
        // required. No actions, or any other gate, gives UNKNOWN.
        val approvalState = when {
            actions.any { it.approvalGate.equals("Founder/Operator", ignoreCase = true) } ->
                ExecutiveOutputApprovalState.REQUIRED_NOT_REQUESTED
            actions.any { it.approvalGate.equals("UNKNOWN", ignoreCase = true) } ->
                ExecutiveOutputApprovalState.UNKNOWN
            actions.isNotEmpty() && actions.all { it.approvalGate.equals("None", ignoreCase = true) } ->
                ExecutiveOutputApprovalState.NOT_REQUIRED
            else -> ExecutiveOutputApprovalState.UNKNOWN
        }
        return ParsedOutput(
            availability = if (limitations.isEmpty()) {
                ExecutiveOutputAvailability.AVAILABLE
            } else {
                ExecutiveOutputAvailability.PARTIAL
            },
            decision = sections["decision"]?.takeIf(String::isNotBlank),
            facts = classified("FACT"),
            inferences = classified("INFERENCE"),
            assumptions = (
                classified("ASSUMPTION") +
                    classified("HYPOTHESIS")
            ).distinct(),
            businessImplications = businessImplications,
            recommendations = actions,
            decisionsRequired = decisionsRequired,
            risks = risks,
            unknowns = unknowns,
            approvalState = approvalState,
            limitations = limitations.distinct(),
        )
    }

    /**
     * Splits the actions section at "## Action N" headings, matched after trimming and in any
     * case. Text before the first action heading is ignored. Each missing field adds a limitation
     * naming the action's number.
     */
    private fun parseActions(
        content: String,
        limitations: MutableList<String>,
    ): List<ExecutiveOutputRecommendation> {
        val lines = content.lines()
        val actionPattern = Regex("^##\\s+Action\\s+(\\d+)\\s*$", RegexOption.IGNORE_CASE)
        val headings = lines.mapIndexedNotNull { index, line ->
            actionPattern.matchEntire(line.trim())?.groupValues?.get(1)?.toIntOrNull()?.let { index to it }
        }
        if (headings.isEmpty()) {
            limitations += "Output does not contain a structured Executive V2 action."
            return emptyList()
        }
        // Each action's fields run up to the next action heading or the end of the section.
        return headings.mapIndexed { index, (headingIndex, number) ->
            val nextIndex = headings.getOrNull(index + 1)?.first ?: lines.size
            val values = fields(lines.subList(headingIndex + 1, nextIndex).joinToString("\n"))
            listOf(
                "owner",
                "action state",
                "recommendation",
                "approval gate",
                "specialist dependency",
                "evidence needed",
                "success test",
                "failure condition",
            ).forEach { name ->
                if (values[name].isNullOrBlank()) {
                    limitations += "Action $number is missing '$name'."
                }
            }
            ExecutiveOutputRecommendation(
                number,
                values["owner"],
                values["action state"],
                values["recommendation"],
                values["approval gate"],
                values["specialist dependency"],
                values["evidence needed"],
                values["success test"],
                values["failure condition"],
            )
        }
    }

    /**
     * Collects "Label: value" lines into a map keyed by lowercased label, keeping first-seen
     * order. Lines before the first label are ignored. Example: "Unknowns: demand" followed by
     * "and pricing" gives "demand and pricing".
     */
    private fun fields(content: String): Map<String, String> {
        val fieldPattern = Regex("^([A-Za-z][A-Za-z -]*):\\s*(.*)$")
        val values = linkedMapOf<String, StringBuilder>()
        var current: String? = null
        content.lineSequence().forEach { rawLine ->
            val line = normaliseField(rawLine)
            val match = fieldPattern.matchEntire(line)
            if (match != null) {
                current = match.groupValues[1].trim().lowercase()
                // current is a local var captured by the lambda, so the compiler cannot smart-cast
                // it to non-null here.
                values.getOrPut(requireNotNull(current)) { StringBuilder() }.append(match.groupValues[2].trim())
            } else if (line.isNotBlank() && current != null) {
                // Continuation lines extend the most recent field.
                val builder = values.getValue(current!!)
                // Continuation text is joined with a single space, except when the field's value
                // is still empty.
                if (builder.isNotEmpty()) builder.append(' ')
                builder.append(line)
            }
        }
        // Trims each collected value, so a label with only whitespace after it maps to an empty
        // string.
        return values.mapValues { it.value.toString().trim() }
    }

    /**
     * Strips a leading "- " or "* " bullet, then rewrites "**Label:** value" or "**Label**: value"
     * (also with "__") as "Label: value". Example: "- **Owner:** Ops" becomes "Owner: Ops".
     */
    private fun normaliseField(raw: String): String {
        val text = raw.trim().replace(Regex("^[-*]\\s+"), "")
        val label = Regex("^(\\*\\*|__)([A-Za-z][A-Za-z /_-]*)(?::\\1|\\1:)\\s*(.*)$")
            .matchEntire(text)
        return label?.let { "${it.groupValues[2]}: ${it.groupValues[3]}" } ?: text
    }

    /**
     * Builds the MALFORMED parse result: every list empty, approval UNKNOWN and the reason as the
     * only limitation.
     */
    private fun malformed(reason: String) = ParsedOutput(
        availability = ExecutiveOutputAvailability.MALFORMED,
        decision = null,
        facts = emptyList(),
        inferences = emptyList(),
        assumptions = emptyList(),
        businessImplications = emptyList(),
        recommendations = emptyList(),
        decisionsRequired = emptyList(),
        risks = emptyList(),
        unknowns = emptyList(),
        approvalState = ExecutiveOutputApprovalState.UNKNOWN,
        limitations = listOf(reason),
    )
}
