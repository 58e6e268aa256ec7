/*
 * Turns a model's raw recommendation text into a stored, validated envelope, and later re-checks
 * that envelope against current tenant data. prepare decodes the output, puts the host-supplied
 * contribution roster in place of the model's, builds a context from tenant facts, decision
 * records and finance import rows read from the repository's database, and validates the result.
 * When a decision preparation is given, its review may replace that validation. revalidate repeats
 * the work for a stored record, rejecting it if the envelope no longer matches and keeping it held
 * if it was stored as not deliverable. attachAuthoritativeInputs builds the same context before a
 * model call and appends the retrieved evidence to the prompt.
 */
package app.host.executive

import app.host.model.RegistryBackedModelAdapterResolver
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationContract
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.contracts.http.RecordedFounderDecisionStatus
import app.shared.domain.CompanyFact
import app.shared.domain.DecisionRecord
import app.shared.domain.DecisionState
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind

import java.math.BigDecimal
import java.sql.SQLException

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import org.slf4j.LoggerFactory

import kotlin.time.Duration

/**
 * The repository's database is read on every context build, and the repository is also handed to
 * the retrieval service used for public text.
 */
class ExecutiveRecommendationRuntime internal constructor(private val repository: ExecutiveRepository) {
  /**
   * encodeDefaults makes default-valued fields part of every encoding. The evidence sourceVersion
   * hashes below come from this instance, so changing the setting changes every one of those
   * hashes.
   */
  private val json = Json { encodeDefaults = true }
  private val validator = ExecutiveRecommendationValidator()
  private val logger = LoggerFactory.getLogger(ExecutiveRecommendationRuntime::class.java)

  /**
   * Returns the record to persist. The roster is substituted before the context is built, so risk
   * classification and validation both see the host's contributions. When a decision review runs,
   * its assurance is stored alongside its validation.
   */
  internal fun prepare(
    item: WorkItem,
    tenantId: String,
    model: ExecutiveModelIdentity,
    rawOutput: String,
    now: Instant,
    contributions: List<RecommendationContributionDto> = emptyList(),
    decisionPreparation: ExecutiveDecisionPreparationDto? = null,
  ): StoredExecutiveRecommendation {
    val decoded = readAnswer(rawOutput)
    val decodedCandidate = decoded.candidate
    // Substituting here means the validator never judges contributions the model claimed for
    // itself.
    val candidate = withAuthoritativeRoster(decodedCandidate, contributions)
    // The risk level depends on the candidate, so the context is built after substitution. Decoder
    // failures are then attached so the validator can report them.
    val context = context(item, tenantId, model, now, contributions, candidate)
      .copy(decodeFailures = decoded.reasons)
    val initialValidation = validator.validate(candidate, rawOutput, context)
    val decisionAssessment = decisionPreparation?.let { plan ->
      ExecutiveDecisionIntelligence.review(
        plan,
        item,
        context,
        candidate,
        initialValidation,
        now,
      )
    }
    // A review that yields no validation leaves the validator's own result in force.
    val validation = decisionAssessment?.validation ?: initialValidation
    return StoredExecutiveRecommendation(
      rawOutput = rawOutput,
      candidate = candidate,
      validation = validation,
      authoritativeContributions = contributions,
      decodeNotes = decoded.notes,
      decisionPreparation = decisionPreparation,
      decisionAssurance = decisionAssessment?.assurance,
    )
  }

  /**
   * Holds when the stored candidate equals a fresh decode of the raw output, either unchanged or
   * after roster substitution, covering both branches of withAuthoritativeRoster. For example, an
   * undecodable output with a null stored candidate compares null == null and passes.
   */
  private fun candidateDerivesFromRawOutput(
    record: StoredExecutiveRecommendation,
    decoded: ExecutiveRecommendationDto?,
  ): Boolean =
    record.candidate == decoded ||
      record.candidate == withAuthoritativeRoster(decoded, record.authoritativeContributions)

  /**
   * Uses the shared Json instance, so defaults are written and the record decodes again through
   * decodeStored.
   */
  internal fun encode(record: StoredExecutiveRecommendation): String =
    json.encodeToString(StoredExecutiveRecommendation.serializer(), record)

  /**
   * A null result means the body could not be read as a record. The two failure kinds are only
   * logged, with no detail from the body.
   */
  internal fun decodeStored(body: String): StoredExecutiveRecommendation? = try {
    json.decodeFromString(StoredExecutiveRecommendation.serializer(), body)
  } catch (error: SerializationException) {
    logger.warn("Stored Executive recommendation does not match its structured contract")
    null
  } catch (error: IllegalArgumentException) {
    logger.warn("Stored Executive recommendation contains invalid structured values")
    null
  }

  /**
   * Validation is recomputed with the current time and current tenant data, but with the stored
   * model identity, contributions and candidate, so the verdict reflects how evidence has changed
   * since storage.
   */
  internal fun revalidate(
    item: WorkItem,
    tenantId: String,
    record: StoredExecutiveRecommendation,
    now: Instant,
  ): ExecutiveRecommendationValidationDto {
    // Decoding again supplies fresh decode failures and the candidate that the authenticity check
    // compares against.
    val decoded = readAnswer(record.rawOutput)
    val context = context(
      item,
      tenantId,
      record.validation.model,
      now,
      record.authoritativeContributions,
      record.candidate,
    ).copy(decodeFailures = decoded.reasons)
    val currentValidation = validator.validate(record.candidate, record.rawOutput, context)
    val preparation = record.decisionPreparation
    val current = if (preparation == null) {
      currentValidation
    } else {
      ExecutiveDecisionIntelligence.review(
        preparation,
        item,
        context,
        record.candidate,
        currentValidation,
        now,
      ).validation ?: currentValidation
    }
    // The stored envelope must still match its raw output, tenant, executive and model.
    val authenticEnvelope =
      ExecutiveRecommendationContract.isSupported(record.contractVersion) &&
      record.validation.sourceOutputSha256 == ExecutiveRecommendationValidator.sha256(record.rawOutput) &&
      candidateDerivesFromRawOutput(record, decoded.candidate) &&
      record.validation.executiveId == item.executiveId &&
      record.validation.tenantId == tenantId &&
      record.validation.companyId == tenantId &&
      (item.resolvedModelId in RegistryBackedModelAdapterResolver.APPLICATION_DEFAULT_ALIASES ||
        record.validation.model.definitionId == item.resolvedModelId)
    // Any failed check yields REJECT_UNSAFE, with blockers, warnings, required actions and holds
    // emptied so the reply carries no reason. The model check is waived when the item's resolved
    // model id is an application default alias, and both the stored tenantId and companyId must
    // equal the tenant passed in.
    if (!authenticEnvelope) {
      return current.copy(
        outcome = RecommendationValidationOutcome.REJECT_UNSAFE,
        blockers = emptyList(),
        warnings = emptyList(),
        requiredActions = emptyList(),
        holds = emptyList(),
        publicText = "Executive advice withheld: REJECT_UNSAFE. Restore the authentic structured validation envelope.",
      )
    }
    // Stops promotion. A version stored as not deliverable stays held even when today's data would
    // permit it: the stored outcome is returned with new text. The reverse case, stored
    // deliverable but now failing, returns the current result.
    if (!record.validation.permitsDelivery && current.permitsDelivery) {
      return record.validation.copy(
        publicText = "Executive advice withheld: ${record.validation.outcome.name}. " +
          "Create and independently validate a new output version; this held or rejected version cannot be promoted.",
      )
    }
    return current
  }

  /**
   * Validates text that has no decoded candidate, under a model identity marked unverified. With
   * no candidate and no contributions, the context risk becomes BUSINESS_RECOMMENDATION unless the
   * item is high-risk or an OBSERVATION.
   */
  internal fun legacyValidation(
    item: WorkItem,
    tenantId: String,
    rawOutput: String,
    now: Instant,
  ): ExecutiveRecommendationValidationDto = validator.validate(
    candidate = null,
    rawOutput = rawOutput,
    context = context(
      item = item,
      tenantId = tenantId,
      model = ExecutiveModelIdentity(item.resolvedModelId, "UNKNOWN", verified = false),
      now = now,
    ),
  )

  /**
   * Looks up the work item's output with a 365-day maximum age. When no recommendation contract
   * comes back, the fixed hold text is returned instead.
   */
  fun publicTextForWorkItem(tenantId: String, workItemId: String, now: Instant = Clock.System.now()): String {
    val retrieval = ExecutiveOutputRetrievalService(repository)
    val snapshot = retrieval.forWorkItem(
      tenantId = tenantId,
      workItemId = Id(workItemId),
      asOf = now,
      maxAge = Duration.parse("365d"),
    )
    return snapshot.recommendationContract?.publicText
      ?: "Executive advice withheld: HOLD_MISSING_EVIDENCE. No complete, authentic validated output is available."
  }

  /**
   * Only logs. The decode result is returned unchanged, and no log line includes the raw output.
   */
  private fun readAnswer(rawOutput: String): ExecutiveDecodeResult {
    val result = ExecutiveRecommendationDecoder.decode(rawOutput)
    if (result.candidate != null) {
      if (result.normalizations.isNotEmpty()) {
        logger.info("Executive output read after recorded lossless normalization")
      }
    } else {
      // A size-bound failure is logged at warn level, while other contract failures are logged at
      // info.
      val captureExceeded = result.failures.any {
        it.code == ExecutiveDecodeFailureCode.OUTPUT_TOO_LARGE
      }
      if (captureExceeded) {
        logger.warn("Executive recommendation exceeded the structured output size bound")
      } else {
        logger.info("Executive output held because it does not satisfy the structured recommendation contract")
      }
    }
    return result
  }

  /**
   * The context is built without a candidate, so its risk depends only on the item flags and the
   * contribution list, never on model output.
   */
  internal fun prepareDecisionInputs(
    item: WorkItem,
    tenantId: String,
    model: ExecutiveModelIdentity,
    now: Instant,
    contributions: List<RecommendationContributionDto>,
    plan: ExecutiveDecisionPlanDto,
  ): ExecutiveDecisionPreparationDto = ExecutiveDecisionIntelligence.prepare(
    item = item,
    context = context(
      item,
      tenantId,
      model,
      now,
      contributions,
    ),
    plan = plan,
  )

  /**
   * Fails closed. Any error while building the context, such as a tenant mismatch, an unreadable
   * fact or decision, or a payload tenant mismatch, becomes an IllegalStateException, so no prompt
   * is produced. A preparation with any source issue against the current inputs also stops the
   * call.
   */
  fun attachAuthoritativeInputs(
    prompt: String,
    item: WorkItem,
    tenantId: String,
    model: ExecutiveModelIdentity,
    now: Instant,
    contributions: List<RecommendationContributionDto>,
    decisionPreparation: ExecutiveDecisionPreparationDto? = null,
  ): String {
    val context = try {
      context(
        item,
        tenantId,
        model,
        now,
        contributions,
      )
    } catch (error: Exception) {
      throw IllegalStateException(
        "Authoritative recommendation evidence is unavailable; no advice can be generated",
        error,
      )
    }
    if (
      decisionPreparation != null &&
      ExecutiveDecisionIntelligence.sourceIssues(
        decisionPreparation,
        item,
        context,
      ).isNotEmpty()
    ) {
      throw IllegalStateException(
        "Decision preparation no longer matches authoritative inputs; no model call is permitted",
      )
    }
    // The sections are appended in a fixed order: the caller's prompt, evidence JSON, recorded
    // decisions JSON, the finance coverage caveat, and then the decision plan text if there is
    // one.
    return buildString {
      appendLine(prompt)
      appendLine("Host-retrieved inputs. Their classification and provenance cannot be promoted by the model:")
      appendLine(json.encodeToString(ListSerializer(RecommendationEvidenceDto.serializer()), context.evidence))
      appendLine("Existing recorded decisions, including current status and scope:")
      appendLine(
        json.encodeToString(
          ListSerializer(RecordedFounderDecisionDto.serializer()),
          context.founderDecisions,
        ),
      )
      appendLine(
        "Imported finance rows are individual supplied inputs, not proof of complete " +
          "monthly totals or full-ledger coverage.",
      )
      decisionPreparation?.let { plan ->
        appendLine(ExecutiveDecisionIntelligence.prompt(plan))
      }
    }
  }

  /**
   * Assembles evidence and recorded decisions from three tenant sources. An item with a null
   * tenantId passes the check below but loads nothing, because item.tenantId == tenantId is false,
   * and it gets an empty companyId.
   */
  private fun context(
    item: WorkItem,
    tenantId: String,
    model: ExecutiveModelIdentity,
    now: Instant,
    authoritativeContributions: List<RecommendationContributionDto> = emptyList(),
    candidate: ExecutiveRecommendationDto? = null,
  ): ExecutiveRecommendationContext {
    require(item.tenantId == null || item.tenantId == tenantId) { "recommendation tenant mismatch" }
    val facts = if (item.tenantId == tenantId) loadTenantFacts(tenantId) else emptyList()
    val backedFacts = facts.map { fact ->
      val claim = when (fact.classification) {
        // A stored VERIFIED_FACT keeps that class only when its verifier passes
        // independentVerification. Otherwise it is treated as user-supplied.
        FactClassification.VERIFIED_FACT -> if (independentVerification(fact.verifiedBy, fact.verifiedAt, now)) {
          RecommendationClaimClassification.VERIFIED_FACT
        } else {
          RecommendationClaimClassification.USER_SUPPLIED_FACT
        }
        FactClassification.ASSUMPTION -> RecommendationClaimClassification.ASSUMPTION
        FactClassification.INFERRED -> RecommendationClaimClassification.HYPOTHESIS
        else -> RecommendationClaimClassification.UNKNOWN
      }
      // Order decides the result. A fact that is both superseded and contradicted is STALE,
      // because supersession is checked first. Contradiction outranks staleness, and only AGING
      // freshness gives PARTIAL.
      val evidenceState = when {
        fact.supersededBy != null -> RecommendationEvidenceState.STALE
        fact.classification == FactClassification.CONTRADICTED || fact.contradictoryEvidence.isNotEmpty() ->
          RecommendationEvidenceState.CONTRADICTORY
        fact.freshness == FactFreshness.STALE || fact.classification == FactClassification.STALE ->
          RecommendationEvidenceState.STALE
        fact.classification == FactClassification.UNKNOWN -> RecommendationEvidenceState.MISSING
        fact.freshness == FactFreshness.AGING -> RecommendationEvidenceState.PARTIAL
        else -> RecommendationEvidenceState.COMPLETE
      }
      RecommendationEvidenceDto(
        id = fact.factId,
        tenantId = fact.tenantId,
        companyId = fact.tenantId,
        sourceType = fact.sourceType.name,
        sourceVersion = ExecutiveRecommendationValidator.sha256(
          json.encodeToString(CompanyFact.serializer(), fact),
        ),
        sourceTimestamp = fact.observedAt,
        classification = claim,
        state = evidenceState,
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = fact.claim,
        subject = fact.factId,
        contradictoryEvidenceIds = fact.contradictoryEvidence,
        sourceLineage = RecommendationSourceLineageDto(
          sourceReference = fact.evidenceReference,
          sourceLocator = fact.source,
        ),
      )
    }
    // Only DECISIONS-domain, operator-sourced facts with FOUNDER authority (case-insensitive) and
    // independent verification count as recorded decisions. Assumptions, inferred facts and
    // unknowns never qualify.
    val decisionFacts = facts.filter { fact ->
      fact.domain == FinanceDomain.DECISIONS &&
        fact.classification in setOf(
          FactClassification.VERIFIED_FACT,
          FactClassification.STALE,
          FactClassification.CONTRADICTED,
        ) &&
        fact.sourceType == FactSourceType.OPERATOR &&
        fact.sourceAuthority.equals("FOUNDER", ignoreCase = true) &&
        independentVerification(fact.verifiedBy, fact.verifiedAt, now)
    }
    val recordedDecisions = decisionFacts.map { fact ->
      RecordedFounderDecisionDto(
        evidenceId = fact.factId,
        tenantId = fact.tenantId,
        companyId = fact.tenantId,
        subject = fact.source,
        id = fact.factId,
        status = when {
          // Supersession wins. ACTIVE needs a verified, current fact with no contradictions, so
          // facts classed STALE or CONTRADICTED end up UNKNOWN.
          fact.supersededBy != null -> RecordedFounderDecisionStatus.SUPERSEDED
          fact.classification == FactClassification.VERIFIED_FACT &&
            fact.freshness == FactFreshness.CURRENT &&
            fact.contradictoryEvidence.isEmpty() ->
            RecordedFounderDecisionStatus.ACTIVE
          else -> RecordedFounderDecisionStatus.UNKNOWN
        },
        decision = fact.claim,
        supersededBy = fact.supersededBy,
      )
    }
    // Decision records are loaded under the same tenant-match rule as facts.
    val brainDecisions = if (item.tenantId == tenantId) loadTenantDecisions(tenantId) else emptyList()
    val nowDate = now
    // A decision in any state outside this set is ignored entirely.
    val recordedDecisionStates = setOf(
      DecisionState.DRAFT,
      DecisionState.UNDER_REVIEW,
      DecisionState.AWAITING_APPROVAL,
      DecisionState.APPROVED,
      DecisionState.ACTIVE,
      DecisionState.IMPLEMENTED,
      DecisionState.VERIFIED,
      DecisionState.SUPERSEDED,
      DecisionState.RETIRED,
      DecisionState.BLOCKED,
    )
    val activeDecisionStates = setOf(
      DecisionState.APPROVED,
      DecisionState.ACTIVE,
      DecisionState.IMPLEMENTED,
      DecisionState.VERIFIED,
    )
    // A record is kept only if its approval decision reads APPROVE or APPROVED after uppercasing,
    // and its approver and time pass independentVerification.
    val founderDecisionRecords = brainDecisions.filter { decision ->
      val approvalOutcome = decision.approvalOutcome
      decision.state in recordedDecisionStates &&
        approvalOutcome != null &&
        approvalOutcome.decision.uppercase() in setOf("APPROVE", "APPROVED") &&
        independentVerification(
          approvalOutcome.approverId,
          approvalOutcome.decidedAt,
          now,
        )
    }
    val brainEvidence = founderDecisionRecords.map { decision ->
      val approvalOutcome = decision.approvalOutcome!!
      RecommendationEvidenceDto(
        id = "brain-decision:${decision.decisionId}",
        tenantId = tenantId,
        companyId = tenantId,
        sourceType = "CANONICAL_RECORDED_HUMAN_APPROVED_DECISION",
        sourceVersion = ExecutiveRecommendationValidator.sha256(
          json.encodeToString(DecisionRecord.serializer(), decision),
        ),
        sourceTimestamp = approvalOutcome.decidedAt,
        classification = RecommendationClaimClassification.VERIFIED_FACT,
        state = if (
          decision.state !in setOf(DecisionState.SUPERSEDED, DecisionState.RETIRED) &&
          decision.supersededBy.isEmpty() &&
          decision.state in activeDecisionStates &&
          decision.effectiveDate <= nowDate
        ) {
          RecommendationEvidenceState.COMPLETE
        } else if (
          decision.state !in setOf(DecisionState.SUPERSEDED, DecisionState.RETIRED) &&
          decision.supersededBy.isEmpty()
        ) {
          RecommendationEvidenceState.PARTIAL
        } else {
          RecommendationEvidenceState.STALE
        },
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = "Recorded human-approved decision: ${decision.recommendation}",
        subject = decision.title,
      )
    }
    val brainRecordedDecisions = founderDecisionRecords.map { decision ->
      RecordedFounderDecisionDto(
        evidenceId = "brain-decision:${decision.decisionId}",
        tenantId = tenantId,
        companyId = tenantId,
        subject = decision.title,
        id = decision.decisionId,
        status = when {
          // RETIRED maps to EXPIRED. Only the first successor is carried into supersededBy.
          decision.state == DecisionState.SUPERSEDED || decision.supersededBy.isNotEmpty() ->
            RecordedFounderDecisionStatus.SUPERSEDED
          decision.state == DecisionState.RETIRED -> RecordedFounderDecisionStatus.EXPIRED
          decision.state in activeDecisionStates && decision.effectiveDate <= nowDate ->
            RecordedFounderDecisionStatus.ACTIVE
          else -> RecordedFounderDecisionStatus.UNKNOWN
        },
        decision = decision.recommendation,
        supersededBy = decision.supersededBy.firstOrNull(),
        validFrom = decision.effectiveDate,
      )
    }
    // SQL failures while loading give no import evidence rather than an error.
    val imports = if (item.tenantId == tenantId) loadTenantFinanceImportRows(tenantId) else emptyList()
    val importedEvidence = imports.map { row ->
      RecommendationEvidenceDto(
        id = "finance-row:${ExecutiveRecommendationValidator.sha256("${row.sourceRef}:${row.lineNumber}")}",
        tenantId = tenantId,
        companyId = tenantId,
        sourceType = "IMPORTED_FINANCE_INPUT_NOT_FULL_LEDGER",
        sourceVersion = ExecutiveRecommendationValidator.sha256(
          json.encodeToString(StoredFinanceImportRow.serializer(), row),
        ),
        sourceTimestamp = Instant.parse(requireNotNull(row.importedAt)),
        classification = RecommendationClaimClassification.USER_SUPPLIED_FACT,
        state = if (row.threats.isEmpty()) RecommendationEvidenceState.COMPLETE else RecommendationEvidenceState.CONTRADICTORY,
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = "Imported ${row.recordType} input: ${row.amount} ${row.currency}, period ${row.period}, " +
          "category ${row.category}. Full-ledger coverage is not established.",
        subject = "IMPORTED:${row.recordType}:${row.period}:${row.account}:${row.category}:${row.sourceRef}:${row.lineNumber}",
        value = row.amount,
        unit = "money",
        currency = row.currency,
        sourceLineage = RecommendationSourceLineageDto(
          sourceReference = row.sourceRef,
          reportingPeriod = row.period,
          lineNumber = row.lineNumber,
        ),
      )
    }
    // Evidence is concatenated in a fixed order: facts, then decision records, then finance rows.
    // companyId is empty when the item has no tenant.
    return ExecutiveRecommendationContext(
      executiveId = item.executiveId,
      tenantId = tenantId,
      companyId = item.tenantId ?: "",
      model = model,
      risk = when {
        item.highRisk -> ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT
        item.kind == WorkItemKind.OBSERVATION -> ExecutiveModelUseRisk.EVIDENCE_EXTRACTION
        // The candidate shapes risk only when there are no authoritative contributions. For
        // example, a candidate with no recommendation, action or nextAction, no RECOMMENDATION
        // claims and only ACKNOWLEDGE requests becomes QUANTITATIVE_ANALYSIS with two
        // calculations, and EVIDENCE_EXTRACTION with none.
        authoritativeContributions.isEmpty() && candidate != null -> when {
          !candidate.recommendation.isNullOrBlank() || candidate.action != null || candidate.nextAction != null ->
            ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION
          candidate.claims.any { it.classification == RecommendationClaimClassification.RECOMMENDATION } ->
            ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION
          candidate.founderDecisionRequests.any {
            it.kind != FounderDecisionRequestKind.ACKNOWLEDGE
          } -> ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION
          candidate.calculations.isEmpty() -> ExecutiveModelUseRisk.EVIDENCE_EXTRACTION
          else -> ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS
        }
        else -> ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION
      },
      now = now,
      evidence = backedFacts + brainEvidence + importedEvidence,
      founderDecisions = recordedDecisions + brainRecordedDecisions,
      expectedContributions = authoritativeContributions,
    )
  }

  /**
   * Facts come back oldest observation first. A payload whose tenantId differs from the queried
   * tenant aborts the whole load, and decoding errors are not caught here.
   */
  private fun loadTenantFacts(tenantId: String): List<CompanyFact> =
    repository.database.withConnection { connection ->
      connection.prepareStatement(
        "SELECT fact_json FROM company_fact WHERE tenant_id = ? ORDER BY observed_at ASC",
      ).use { statement ->
        statement.setString(1, tenantId)
        statement.executeQuery().use { rows ->
          buildList {
            while (rows.next()) {
              val fact = rows.getString(1).let {
                json.decodeFromString(CompanyFact.serializer(), it)
              }
              if (fact.tenantId != tenantId) {
                throw IllegalStateException("Company fact tenant payload mismatch for $tenantId")
              }
              add(fact)
            }
          }
        }
      }
    }

  /**
   * The tenant check uses the row's tenant_id column, not the payload. No ordering is requested.
   */
  private fun loadTenantDecisions(tenantId: String): List<DecisionRecord> =
    repository.database.withConnection { connection ->
      connection.prepareStatement(
        "SELECT tenant_id, decision_json FROM company_decision WHERE tenant_id = ?",
      ).use { statement ->
        statement.setString(1, tenantId)
        statement.executeQuery().use { rows ->
          buildList {
            while (rows.next()) {
              if (rows.getString(1) != tenantId) {
                throw IllegalStateException("Decision tenant payload mismatch for $tenantId")
              }
              add(json.decodeFromString(DecisionRecord.serializer(), rows.getString(2)))
            }
          }
        }
      }
    }

  /**
   * Uses a lenient decoder, created on each call, that ignores unknown keys. Each row is tried
   * first as the stored layout and then as the preview layout. Rows readable as neither are
   * skipped with a warning, and an SQLException returns an empty list.
   */
  private fun loadTenantFinanceImportRows(tenantId: String): List<StoredFinanceImportRow> {
    val calderJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    return try {
      repository.database.withConnection { connection ->
        connection.prepareStatement(
          "SELECT source_ref, row_json, imported_at FROM finance_import_row WHERE tenant_id = ? " +
            "ORDER BY imported_at ASC, source_ref ASC",
        ).use { statement ->
          statement.setString(1, tenantId)
          statement.executeQuery().use { rows ->
            buildList {
              while (rows.next()) {
                val sourceRef = rows.getString(1)
                val payload = rows.getString(2)
                val importedAt = rows.getString(3)
                try {
                  // importedAt always comes from the column, overriding any value in the payload.
                  add(
                    calderJson.decodeFromString<StoredFinanceImportRow>(payload)
                      .copy(importedAt = importedAt),
                  )
                } catch (primary: SerializationException) {
                  // Fall back to the preview import row layout and map it onto the stored row shape.
                  try {
                    val row = calderJson
                      .decodeFromString<StoredCalderPreviewImportRow>(payload)
                    // A trimmed rawAmount is used as-is when it is a plain decimal of at most 128
                    // characters; otherwise the Double is used. For example, " -12.50 " gives
                    // "-12.50", while "1,200.00" fails the pattern and amount 1200.0 gives
                    // "1200.0". An empty rawAmount with the default amount gives "0.0".
                    val amount = row.rawAmount
                      .trim()
                      .takeIf {
                        it.length <= 128 && it.matches(Regex("""-?[0-9]+(?:\.[0-9]+)?"""))
                      } ?: BigDecimal.valueOf(row.amount).toPlainString()
                    // classification fills both recordType and category. A blank date falls back
                    // to period, a blank account name to the account code, and a blank currency to
                    // NZD. validationErrors become threats.
                    add(
                      StoredFinanceImportRow(
                        recordType = row.classification,
                        date = row.rawDate.ifBlank { row.period },
                        period = row.period,
                        account = row.accountName.ifBlank { row.accountCode },
                        category = row.classification,
                        description = row.description,
                        amount = amount,
                        currency = row.currency.ifBlank { "NZD" },
                        sourceRef = sourceRef,
                        lineNumber = row.rowNumber,
                        threats = row.validationErrors,
                        importedAt = importedAt,
                      ),
                    )
                  } catch (secondary: SerializationException) {
                    logger.warn("Skipping unreadable finance import row for source_ref {}", sourceRef)
                  }
                }
              }
            }
          }
        }
      }
    } catch (error: SQLException) {
      emptyList()
    }
  }

  /**
   * The row shape that is decoded and also hashed for sourceVersion. importedAt defaults to null
   * when a payload lacks it.
   */
  @Serializable private data class StoredFinanceImportRow(
    val recordType: String,
    val date: String,
    val period: String,
    val account: String,
    val category: String,
    val description: String,
    val amount: String,
    val currency: String,
    val sourceRef: String,
    val lineNumber: Int,
    val threats: List<String>,
    val importedAt: String? = null,
  )

  /**
   * The fallback layout. Only rowNumber, period and classification must be present, and every
   * other field has a default.
   */
  @Serializable private data class StoredCalderPreviewImportRow(
    val rowNumber: Int,
    val period: String,
    val rawDate: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    val description: String = "",
    val classification: String,
    val currency: String = "NZD",
    val rawAmount: String = "",
    val amount: Double = 0.0,
    val rowFingerprint: String = "",
    val validationErrors: List<String> = emptyList(),
  )

  companion object {
    /**
     * A non-empty roster always replaces the candidate's contributions. An empty roster leaves a
     * candidate of any other contract version unchanged, but clears the contributions of an
     * executive-recommendation-v2 candidate.
     */
    internal fun withAuthoritativeRoster(
      candidate: ExecutiveRecommendationDto?,
      roster: List<RecommendationContributionDto>,
    ): ExecutiveRecommendationDto? = when {
      candidate == null -> null
      roster.isEmpty() && candidate.contractVersion != "executive-recommendation-v2" -> candidate
      else -> candidate.copy(contributions = roster)
    }

    /**
     * Fails for a blank verifier, a missing time, a time later than now, or the
     * runtime-proof-operator verifier in any case. Otherwise it passes only when the canonical
     * owner lookup gives null or FOUNDER, so a verifier mapped to any other owner fails.
     */
    private fun independentVerification(
      verifier: String?,
      verifiedAt: Instant?,
      now: Instant,
    ): Boolean {
      val cleanVerifier = verifier?.trim()
      if (
        cleanVerifier.isNullOrEmpty() ||
        verifiedAt == null ||
        verifiedAt > now ||
        cleanVerifier.equals("runtime-proof-operator", ignoreCase = true)
      ) {
        return false
      }
      val owner = ExecutiveRecommendationValidator.canonicalOwnerId(cleanVerifier)
      return owner == null || owner == "FOUNDER"
    }
    /**
     * Delegates to ExecutiveResponseContractText.render with the caller's prompt.
     */
    fun requestContract(prompt: String): String = ExecutiveResponseContractText.render(prompt)

    /**
     * Deliverable results pass through untouched. Held or rejected ones keep their outcome and
     * issues, but issue paths become null and all recommendation content and actionable lists are
     * emptied.
     */
    fun publicReceipt(result: ExecutiveRecommendationValidationDto): ExecutiveRecommendationValidationDto {
      if (result.permitsDelivery) return result
      return result.copy(
        issues = result.issues.map { it.copy(path = null) },
        blockers = emptyList(),
        warnings = emptyList(),
        requiredActions = emptyList(),
        holds = emptyList(),
        recommendation = null,
        action = null,
        nextAction = null,
        claims = emptyList(),
        calculations = emptyList(),
        founderDecisionRequests = emptyList(),
        contributions = emptyList(),
      )
    }
  }
}
