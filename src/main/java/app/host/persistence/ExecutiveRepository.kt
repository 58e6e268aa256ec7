/*
 * Maps executive instances, objectives, work items, evidence and audit events to and from SQL
 * tables through plain JDBC statements. Timestamps are stored as ISO-8601 text, and list fields
 * are stored as comma- or newline-joined strings that the row mappers split back, dropping blank
 * parts. Most public methods get a connection from db.withConnection for each call, and the
 * tenant-bound variants load unfiltered rows and then filter them by tenant in memory.
 * completeWorkItemWithExecutiveOutput runs inside db.transaction: it hashes the output body and an
 * envelope of the output fields, writes them onto the work_item row only while that row is
 * IN_PROGRESS and has no output, and then records or verifies one AUDIT_RECORD evidence receipt
 * per work item. An identical repeated write returns the stored record, and any mismatch raises
 * ExecutiveOutputConflictException.
 */
package app.host.persistence

import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveObjective
import app.shared.domain.ExecutiveStatus
import app.shared.domain.Id
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.ObjectiveStatus
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Raw view of the Executive output columns of one work_item row. Every field is nullable text
 * exactly as read with getString, including the epoch seconds, nanoseconds and executive version.
 * This lets sameOutput compare against toString forms and lets requireValidEnvelope reject rows
 * with missing parts.
 */
data class ExecutiveOutputStorageRecord(
    val workItemId: String?,
    val workItemTenantId: String?,
    val legacyWorkerRunIdsCsv: String?,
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
    val confidence: String?
)

/**
 * Input to completeWorkItemWithExecutiveOutput. evidenceReferences may hold duplicates in any
 * order, because the repository stores them distinct and sorted as a JSON array. generatedAt also
 * becomes the work item's completed_at.
 */
data class ExecutiveOutputWrite(
    val tenantId: String,
    val workerRunId: Id,
    val body: String,
    val version: String,
    val generatedAt: Instant,
    val executiveVersion: Int,
    val reportingPeriodStart: Instant? = null,
    val reportingPeriodEnd: Instant? = null,
    val sourceObserveCycleId: String? = null,
    val evidenceReferences: List<String>,
    val confidence: KnowledgeConfidence? = null
)

/**
 * Thrown when a work item already holds a different output, when the conditional update loses to a
 * different write, or when the stored envelope or evidence receipt does not match what its fields
 * recompute to. The constructor is internal, so only code in this module raises it.
 */
class ExecutiveOutputConflictException internal constructor(
    val workItemId: Id
) : IllegalStateException(
    "Actual Executive output for work item ${workItemId.value} exists or changed concurrently"
)

/**
 * Public methods take their connection from db. The private *Tx helpers instead receive the
 * connection of an enclosing db.transaction, so their reads run on the same connection as the
 * writes around them.
 */
class ExecutiveRepository(private val db: Database) {
    /**
     * This instance must produce identical text for the evidence references on every call, because
     * the encoded string is both stored and hashed. A list such as ["b","a"] is sorted first and
     * encodes as compact ["a","b"].
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
    private val listStringSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    /**
     * Exposes the same Database instance that this repository uses to other code in this module.
     */
    internal val database: Database
        get() = db

    /**
     * The row is keyed by id. A new id inserts all seven columns, while an existing id updates
     * everything except created_at, so the first registration time survives re-registration.
     * updated_at always comes from the clock rather than from instance.updatedAt, and that same
     * stamp is returned.
     */
    fun upsertInstance(instance: ExecutiveInstance): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // The two dialects need different upsert syntax, but both use the same parameter order, so
        // one set of bindings below serves either statement.
        val sql = when (db.hostDialect) {
            Dialect.SQLITE -> """INSERT INTO executive_instance(id, manifest_version, status, created_at, updated_at, paused_at, stopped_at)
               VALUES(?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(id) DO UPDATE SET
                 manifest_version = excluded.manifest_version,
                 status = excluded.status,
                 updated_at = excluded.updated_at,
                 paused_at = excluded.paused_at,
                 stopped_at = excluded.stopped_at"""

            // WITH (HOLDLOCK) makes the MERGE hold its key-range lock until the statement ends, so
            // two concurrent registrations of the same new id cannot both take the NOT MATCHED
            // branch and collide on insert.
            Dialect.HOSTED_TSQL -> """MERGE INTO executive_instance WITH (HOLDLOCK) AS target
                USING (VALUES (?,?,?,?,?,?,?)) AS source(id,manifest_version,status,created_at,updated_at,paused_at,stopped_at)
                ON target.id=source.id
                WHEN MATCHED THEN UPDATE SET
                    manifest_version=source.manifest_version, status=source.status, updated_at=source.updated_at,
                    paused_at=source.paused_at, stopped_at=source.stopped_at
                WHEN NOT MATCHED THEN INSERT(id,manifest_version,status,created_at,updated_at,paused_at,stopped_at)
                    VALUES(source.id,source.manifest_version,source.status,source.created_at,source.updated_at,source.paused_at,source.stopped_at);"""
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, instance.id)
            ps.setInt(2, instance.manifestVersion)
            ps.setString(3, instance.status.name)
            ps.setString(4, instance.createdAt.toString())
            ps.setString(5, now)
            ps.setString(6, instance.pausedAt?.toString())
            ps.setString(7, instance.stoppedAt?.toString())
            // Both forms report one affected row for either an insert or an update, so any other
            // count is treated as a failed registration and raises IllegalStateException.
            if (ps.executeUpdate() != 1) error("Executive registration was not persisted")
        }
        // The returned Instant is parsed from the very string that was bound, so the caller gets
        // exactly the updated_at now stored in the row.
        Instant.parse(now)
    }

    fun loadInstance(id: String): ExecutiveInstance? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, manifest_version, status, created_at, updated_at, paused_at, stopped_at FROM executive_instance WHERE id = ?"
        ).use { ps ->
            ps.setString(1, id)
            // Only the first matching row is mapped, and no row gives null.
            ps.executeQuery().use { rs ->
                if (rs.next()) executiveInstance(rs) else null
            }
        }
    }

    /**
     * There is no ORDER BY, so the list comes back in whatever order the database returns.
     */
    fun loadAllInstances(): List<ExecutiveInstance> = db.withConnection { c ->
        c.createStatement().executeQuery(
            "SELECT id, manifest_version, status, created_at, updated_at, paused_at, stopped_at FROM executive_instance"
        ).use { rs ->
            buildList {
                // Each row goes through the same executiveInstance mapper as loadInstance, so a
                // single unknown status text fails the whole load with IllegalArgumentException
                // from valueOf.
                while (rs.next()) add(executiveInstance(rs))
            }
        }
    }

    /**
     * updated_at comes from the clock and is returned, while created_at comes from the objective.
     * A duplicate id is left to the table's constraints, since the affected-row count is not
     * checked.
     */
    fun insertObjective(objective: ExecutiveObjective): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO executive_objective(id, executive_id, title, description, status,
               parent_objective_id, child_objective_ids, acceptance_criteria, created_at, updated_at, completed_at, tenant_id)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, objective.id)
            ps.setString(2, objective.executiveId)
            ps.setString(3, objective.title)
            ps.setString(4, objective.description)
            ps.setString(5, objective.status.name)
            ps.setString(6, objective.parentObjectiveId)
            // Child ids are stored comma-joined and acceptance criteria newline-joined.
            // loadObjectives splits on the same separators, so an id containing a comma or a
            // criterion containing a line break comes back split into several entries.
            ps.setString(7, objective.childObjectiveIds.joinToString(","))
            ps.setString(8, objective.acceptanceCriteria.joinToString("\n"))
            ps.setString(9, objective.createdAt.toString())
            ps.setString(10, now)
            ps.setString(11, objective.completedAt?.toString())
            ps.setString(12, objective.tenantId)
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Rows come back in no guaranteed order, and every objective of the executive is returned
     * regardless of tenant.
     */
    fun loadObjectives(executiveId: String): List<ExecutiveObjective> = db.withConnection { c ->
        val sql = "SELECT id, executive_id, title, description, status, parent_objective_id, child_objective_ids, acceptance_criteria, created_at, updated_at, completed_at, tenant_id FROM executive_objective WHERE executive_id = ?"
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, executiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Splitting and then dropping blanks means an empty stored string yields
                        // an empty list, and "a,,b" yields [a, b]. A null completed_at stays null,
                        // while created_at and updated_at must parse as instants.
                        add(
                            ExecutiveObjective(
                                id = rs.getString("id"),
                                executiveId = rs.getString("executive_id"),
                                title = rs.getString("title"),
                                description = rs.getString("description"),
                                status = ObjectiveStatus.valueOf(rs.getString("status")),
                                parentObjectiveId = rs.getString("parent_objective_id"),
                                childObjectiveIds = rs.getString("child_objective_ids").split(",").filter { it.isNotBlank() },
                                acceptanceCriteria = rs.getString("acceptance_criteria").split("\n").filter { it.isNotBlank() },
                                createdAt = Instant.parse(rs.getString("created_at")),
                                updatedAt = Instant.parse(rs.getString("updated_at")),
                                completedAt = rs.getString("completed_at")?.let { Instant.parse(it) },
                                tenantId = rs.getString("tenant_id")
                            )
                        )
                    }
                }
            }
        }
    }

    /** Tenant-bound variant of loadObjectives: only objectives belonging to the given tenant. */
    fun loadObjectivesForTenant(executiveId: String, tenantId: String): List<ExecutiveObjective> =
        loadObjectives(executiveId).filter { it.tenantId == tenantId }

    /**
     * Moves the advisory objective of a finished conversation work item to the matching objective status.
     * The objective id is derived from the work item id; objectives no longer in progress are rejected.
     */
    internal fun finishConversationAdvisoryObjective(workItemId: Id, tenantId: String) {
        // The work item is loaded through loadWorkItem, which obtains its own connection, before
        // the objective is read and updated on this connection.
        db.withConnection { connection ->
            val item = checkNotNull(loadWorkItem(workItemId))
            // The objective id is checked against the work item rather than taken as given. For
            // work item "exec-chat-work-42" the objective must be exactly
            // "exec-chat-objective-42", and the item must carry the caller's tenant; otherwise
            // IllegalArgumentException is thrown.
            require(
                item.tenantId == tenantId &&
                    item.id.value.startsWith("exec-chat-work-") &&
                    item.objectiveId == "exec-chat-objective-${item.id.value.removePrefix("exec-chat-work-")}"
            ) {
                "advisory objective must belong to the exact tenant-owned conversation work item"
            }
            // Only finished work maps to an objective status. COMPLETED and CANCELLED carry over,
            // FAILED and BLOCKED both become BLOCKED, and any other work item status returns early
            // without touching the objective.
            val target = when (item.status) {
                WorkItemStatus.COMPLETED -> ObjectiveStatus.COMPLETED
                WorkItemStatus.CANCELLED -> ObjectiveStatus.CANCELLED
                WorkItemStatus.FAILED, WorkItemStatus.BLOCKED -> ObjectiveStatus.BLOCKED
                else -> return@withConnection
            }
            // The current objective status is read scoped by both id and tenant, so an objective
            // with the same id under another tenant counts as missing and raises an error.
            val previous = connection.prepareStatement(
                "SELECT status FROM executive_objective WHERE id = ? AND tenant_id = ?"
            ).use { statement ->
                statement.setString(1, item.objectiveId)
                statement.setString(2, tenantId)
                statement.executeQuery().use { rows ->
                    if (!rows.next()) error("tenant-owned advisory objective is missing")
                    ObjectiveStatus.valueOf(rows.getString(1))
                }
            }
            // When the objective already has the target status, nothing is written, so repeating
            // the call after a successful transition changes nothing.
            if (previous == target) return@withConnection
            // Any other starting state, for example an objective already COMPLETED when the item
            // is now CANCELLED, is refused with IllegalStateException instead of being
            // overwritten.
            check(previous == ObjectiveStatus.IN_PROGRESS) {
                "advisory objective cannot change a terminal or approved state"
            }
            // One clock reading feeds both updated_at and, when set, completed_at, so the two
            // columns carry the same instant.
            val now = Clock.System.now().toString()
            // The WHERE clause repeats the IN_PROGRESS condition. If another writer moved the
            // objective after the read above, zero rows change and the check below fails rather
            // than overwriting that change.
            connection.prepareStatement(
                "UPDATE executive_objective SET status = ?, updated_at = ?, completed_at = ? WHERE id = ? AND tenant_id = ? AND status = 'IN_PROGRESS'"
            ).use { statement ->
                statement.setString(1, target.name)
                statement.setString(2, now)
                // completed_at gets the timestamp only for COMPLETED or CANCELLED; a BLOCKED
                // objective has completed_at written as null.
                statement.setString(
                    3,
                    if (target == ObjectiveStatus.COMPLETED || target == ObjectiveStatus.CANCELLED) {
                        now
                    } else {
                        null
                    }
                )
                statement.setString(4, item.objectiveId)
                statement.setString(5, tenantId)
                check(statement.executeUpdate() == 1) { "advisory objective transition was not persisted" }
            }
        }
    }

    /**
     * The returned Instant is a clock reading taken when the call starts, while every stored
     * timestamp comes from the item itself.
     */
    fun insertWorkItem(item: WorkItem): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO work_item(id, executive_id, objective_id, title, description, status,
               priority, kind, acceptance_criteria, model_budget, time_budget_ms, retry_count,
               max_retries, created_at, started_at, completed_at, blocked_reason, worker_run_ids,
               resolved_model_id, tool_permissions_allowed, tool_permissions_denied, high_risk, tenant_id)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, item.id.toString())
            ps.setString(2, item.executiveId)
            ps.setString(3, item.objectiveId)
            ps.setString(4, item.title)
            ps.setString(5, item.description)
            ps.setString(6, item.status.name)
            ps.setInt(7, item.priority)
            ps.setString(8, item.kind.name)
            ps.setString(9, item.acceptanceCriteria.joinToString("\n"))
            // Only maxTotalTokens of the model budget is persisted, as text. workItem rebuilds it
            // as TokenBudget(0, 0, that value), so the other two budget components read back as
            // zero.
            ps.setString(10, item.modelBudget.maxTotalTokens.toString())
            ps.setLong(11, item.timeBudgetMs)
            ps.setInt(12, item.retryCount)
            ps.setInt(13, item.maxRetries)
            ps.setString(14, item.createdAt.toString())
            ps.setString(15, item.startedAt?.toString())
            ps.setString(16, item.completedAt?.toString())
            ps.setString(17, item.blockedReason)
            // Worker run ids and both tool lists are comma-joined, and the mapper splits them on
            // commas and drops blanks, so an empty list is stored as an empty string and reads
            // back empty.
            ps.setString(18, item.workerRunIds.joinToString(","))
            ps.setString(19, item.resolvedModelId)
            ps.setString(20, item.toolPermissions.allowedTools.joinToString(","))
            ps.setString(21, item.toolPermissions.deniedTools.joinToString(","))
            // high_risk is stored as the integer 1 or 0, and it reads back as true only when the
            // value equals 1.
            ps.setInt(22, if (item.highRisk) 1 else 0)
            ps.setString(23, item.tenantId)
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Lower priority numbers come first. Within equal priority, rows are ordered by the created_at
     * text ascending.
     */
    fun loadQueuedWorkItems(executiveId: String): List<WorkItem> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM work_item WHERE executive_id = ? AND status = 'QUEUED' ORDER BY priority ASC, created_at ASC"
        ).use { ps ->
            ps.setString(1, executiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(workItem(rs))
                }
            }
        }
    }

    /**
     * The SELECT * row is mapped by workItem, which tolerates the resolved model, tool permission,
     * high_risk and tenant columns being absent from the result set.
     */
    fun loadWorkItem(id: Id): WorkItem? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM work_item WHERE id = ?").use { ps ->
            ps.setString(1, id.toString())
            ps.executeQuery().use { rs ->
                if (rs.next()) workItem(rs) else null
            }
        }
    }

    /**
     * Unlike loadQueuedWorkItems, this returns items in every status for the objective, using the
     * same priority-then-created_at ordering.
     */
    fun listWorkItemsForObjective(objectiveId: String): List<WorkItem> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM work_item WHERE objective_id = ? ORDER BY priority ASC, created_at ASC"
        ).use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(workItem(rs))
                }
            }
        }
    }

    /**
     * Reads the row, derives the new timestamps and blocked reason, writes them back by id, and
     * returns an in-memory copy built with the same rules. No status precondition is checked, and
     * a missing id returns null without writing.
     */
    fun updateWorkItemStatus(
        id: Id,
        newStatus: WorkItemStatus,
        now: Instant = Clock.System.now(),
        blockedReason: String? = null,
        appendWorkerRunId: Id? = null
    ): WorkItem? {
        return db.withConnection { c ->
            val existing = c.prepareStatement("SELECT * FROM work_item WHERE id = ?").use { ps ->
                ps.setString(1, id.toString())
                ps.executeQuery().use { rs -> if (rs.next()) workItem(rs) else null }
            } ?: return@withConnection null
            // appendWorkerRunId is added even if it is already present, so the same run id can
            // appear twice in the list.
            val updatedRuns = if (appendWorkerRunId != null) existing.workerRunIds + appendWorkerRunId else existing.workerRunIds
            c.prepareStatement(
                """UPDATE work_item SET status = ?, started_at = ?, completed_at = ?,
               blocked_reason = ?, worker_run_ids = ? WHERE id = ?"""
            ).use { ps ->
                ps.setString(1, newStatus.name)
                // started_at is set only once. The first move to IN_PROGRESS stamps now, and later
                // transitions, including a second IN_PROGRESS, keep the original value.
                ps.setString(2, if (newStatus == WorkItemStatus.IN_PROGRESS && existing.startedAt == null) now.toString() else existing.startedAt?.toString())
                // completed_at is stamped on the first move into COMPLETED, FAILED,
                // AWAITING_APPROVAL or CANCELLED and then kept. No transition clears it, so an
                // item requeued after failing keeps its earlier completed_at.
                ps.setString(
                    3,
                    if (newStatus == WorkItemStatus.COMPLETED || newStatus == WorkItemStatus.FAILED || newStatus == WorkItemStatus.AWAITING_APPROVAL || newStatus == WorkItemStatus.CANCELLED) {
                        if (existing.completedAt == null) now.toString() else existing.completedAt.toString()
                    } else {
                        existing.completedAt?.toString()
                    }
                )
                // BLOCKED with blockedReason "quota" stores "quota", and BLOCKED with null keeps
                // the previous reason. QUEUED or IN_PROGRESS clears the reason, and any other
                // status leaves it as it was.
                ps.setString(4, if (newStatus == WorkItemStatus.BLOCKED) blockedReason ?: existing.blockedReason else if (newStatus == WorkItemStatus.QUEUED || newStatus == WorkItemStatus.IN_PROGRESS) null else existing.blockedReason)
                ps.setString(5, updatedRuns.joinToString(","))
                ps.setString(6, id.toString())
                ps.executeUpdate()
            }
            // The returned copy repeats the rules bound above so that it matches the row just
            // written. Changing one side without the other would give callers values that differ
            // from the database.
            existing.copy(
                status = newStatus,
                startedAt = if (newStatus == WorkItemStatus.IN_PROGRESS && existing.startedAt == null) now else existing.startedAt,
                completedAt = if (newStatus == WorkItemStatus.COMPLETED || newStatus == WorkItemStatus.FAILED || newStatus == WorkItemStatus.AWAITING_APPROVAL || newStatus == WorkItemStatus.CANCELLED) {
                    if (existing.completedAt == null) now else existing.completedAt
                } else {
                    existing.completedAt
                },
                blockedReason = when (newStatus) {
                    WorkItemStatus.BLOCKED -> blockedReason ?: existing.blockedReason
                    WorkItemStatus.QUEUED, WorkItemStatus.IN_PROGRESS -> null
                    else -> existing.blockedReason
                },
                workerRunIds = updatedRuns
            )
        }
    }

    /** Tenant-bound variant: update status only if the work item belongs to the caller's tenant. */
    fun updateWorkItemStatusForTenant(
        workItemId: Id,
        tenantId: String,
        newStatus: WorkItemStatus,
        now: Instant = Clock.System.now(),
        blockedReason: String? = null,
        appendWorkerRunId: Id? = null
    ): WorkItem? {
        // Missing items and items of another tenant both yield null, so callers cannot tell the
        // two cases apart.
        val item = loadWorkItem(workItemId) ?: return null
        if (item.tenantId != tenantId) return null
        // The tenant check is a separate read, and the call below matches the row by id only.
        return updateWorkItemStatus(workItemId, newStatus, now, blockedReason, appendWorkerRunId)
    }

    internal fun completeWorkItemWithExecutiveOutput(
        id: Id,
        output: ExecutiveOutputWrite
    ): ExecutiveOutputStorageRecord = db.transaction { connection ->
        val existing = checkNotNull(loadWorkItemTx(connection, id)) { "work item $id not found" }
        check(existing.tenantId == output.tenantId) {
            "work item $id is not bound to output tenant ${output.tenantId}"
        }
        // References are deduplicated and sorted before encoding so that the same set always
        // yields the same JSON text and the same envelope hash; ["r2","r1","r2"] becomes
        // ["r1","r2"].
        val references = output.evidenceReferences.distinct().sorted()
        val evidenceReferencesJson = json.encodeToString(listStringSerializer, references)
        // Two hashes are stored: one over the body alone, and an envelope hash built from that
        // body hash together with the work item and output fields passed below.
        val bodyHash = ExecutiveOutputIntegrity.bodySha256(output.body)
        val envelopeHash = ExecutiveOutputIntegrity.envelopeSha256(
            ExecutiveOutputEnvelopeFields(
                workItemId = existing.id.toString(),
                workItemTenantId = requireNotNull(existing.tenantId),
                objectiveId = existing.objectiveId,
                executiveId = existing.executiveId,
                modelId = existing.resolvedModelId,
                tenantId = output.tenantId,
                workerRunId = output.workerRunId.toString(),
                bodySha256 = bodyHash,
                version = output.version,
                generatedAt = output.generatedAt.toString(),
                reportingPeriodStart = output.reportingPeriodStart?.toString(),
                reportingPeriodEnd = output.reportingPeriodEnd?.toString(),
                sourceObserveCycleId = output.sourceObserveCycleId,
                evidenceReferencesJson = evidenceReferencesJson,
                confidence = output.confidence?.name,
                executiveVersion = output.executiveVersion.toString()
            )
        )
        // An output that is already present short-circuits the write. An identical write re-checks
        // or creates its evidence receipt and returns the stored record, and any difference raises
        // a conflict. This check comes before the status check, so a retried identical completion
        // of an already COMPLETED item still succeeds.
        val current = loadExecutiveOutputTx(connection, id)
        if (current?.body != null) {
            if (sameOutput(current, output, bodyHash, envelopeHash, evidenceReferencesJson)) {
                ensureExecutiveOutputEvidence(connection, existing, current)
                return@transaction current
            }
            throw ExecutiveOutputConflictException(id)
        }
        // Only a first-time completion requires IN_PROGRESS; any other status fails here with
        // IllegalStateException.
        check(existing.status == WorkItemStatus.IN_PROGRESS) {
            "work item $id must be IN_PROGRESS before output completion; was ${existing.status}"
        }
        // distinct stops the output's run from being listed twice when the claim already recorded
        // it, so runs [r1] plus r1 are stored as "r1".
        val updatedWorkerRuns = (existing.workerRunIds + output.workerRunId).distinct().joinToString(",")
        // The WHERE clause repeats the IN_PROGRESS and no-output preconditions. A concurrent
        // writer acting between the read above and this update therefore makes it change zero rows
        // instead of being overwritten.
        val updated = connection.prepareStatement(
            """UPDATE work_item SET
    status = ?,
    completed_at = ?,
    worker_run_ids = ?,
    executive_output_tenant_id = ?,
    executive_output_worker_run_id = ?,
    executive_output_body = ?,
    executive_output_sha256 = ?,
    executive_output_envelope_sha256 = ?,
    executive_output_version = ?,
    executive_output_generated_at = ?,
    executive_output_generated_epoch_seconds = ?,
    executive_output_generated_nanoseconds = ?,
    executive_output_executive_version = ?,
    executive_output_reporting_period_start = ?,
    executive_output_reporting_period_end = ?,
    executive_output_observe_cycle_id = ?,
    executive_output_evidence_refs = ?,
    executive_output_confidence = ?
WHERE id = ? AND status = ? AND executive_output_body IS NULL"""
        ).use { statement ->
            statement.setString(1, WorkItemStatus.COMPLETED.name)
            // completed_at is the output's generatedAt rather than a clock reading, so the
            // completion time matches the stored output timestamp.
            statement.setString(2, output.generatedAt.toString())
            statement.setString(3, updatedWorkerRuns)
            statement.setString(4, output.tenantId)
            statement.setString(5, output.workerRunId.toString())
            statement.setString(6, output.body)
            statement.setString(7, bodyHash)
            statement.setString(8, envelopeHash)
            statement.setString(9, output.version)
            statement.setString(10, output.generatedAt.toString())
            // Seconds and nanoseconds are stored in separate numeric columns alongside the text
            // form, giving the listing query a numeric sort key. An instant 1.25 seconds after the
            // epoch stores 1 and 250000000.
            statement.setLong(11, output.generatedAt.epochSeconds)
            statement.setInt(12, output.generatedAt.nanosecondsOfSecond)
            statement.setInt(13, output.executiveVersion)
            statement.setString(14, output.reportingPeriodStart?.toString())
            statement.setString(15, output.reportingPeriodEnd?.toString())
            statement.setString(16, output.sourceObserveCycleId)
            statement.setString(17, evidenceReferencesJson)
            statement.setString(18, output.confidence?.name)
            statement.setString(19, id.toString())
            statement.setString(20, WorkItemStatus.IN_PROGRESS.name)
            statement.executeUpdate()
        }
        // Zero rows means another writer got there first or the status changed. The row is reread,
        // and if it now holds an identical output that result is accepted; otherwise it is a
        // conflict.
        if (updated != 1) {
            val raced = loadExecutiveOutputTx(connection, id)
            if (raced?.body != null && sameOutput(raced, output, bodyHash, envelopeHash, evidenceReferencesJson)) {
                ensureExecutiveOutputEvidence(connection, existing, raced)
                return@transaction raced
            }
            throw ExecutiveOutputConflictException(id)
        }
        // The record is reread after the write so that the caller and the evidence receipt see the
        // column values as the database returns them, not the in-memory inputs.
        val loaded = loadExecutiveOutputTx(connection, id)
            ?: error("executive output for work item $id vanished after completion")
        // ensureExecutiveOutputEvidence also recomputes the envelope from the stored columns, so
        // any mismatch raises a conflict inside the transaction.
        ensureExecutiveOutputEvidence(connection, existing, loaded)
        loaded
    }

    /**
     * Lists completed outputs for a tenant, newest first, at most limit rows, optionally narrowed
     * to one executive and to one Observe cycle.
     */
    internal fun loadExecutiveOutputRowsForTenant(
        tenantId: String,
        executiveId: String? = null,
        sourceObserveCycleId: String? = null,
        limit: Int = 100
    ): List<ExecutiveOutputStorageRecord> = db.withConnection { connection ->
        require(tenantId.isNotBlank()) { "executive output tenant id is blank" }
        // null passes because null != false, while a blank string gives false and is refused. Each
        // filter is therefore either absent or non-blank.
        require(executiveId?.isNotBlank() != false) { "executive output executive id is blank" }
        require(sourceObserveCycleId?.isNotBlank() != false) { "executive output Observe cycle id is blank" }
        // A limit outside 1..100, including 0, fails with IllegalArgumentException.
        require(limit in 1..100) { "executive output limit must be between 1 and 100" }
        val sql = buildString {
            append(EXECUTIVE_OUTPUT_SELECT)
            // The tenant must match both the work item's tenant_id and the tenant recorded with
            // the output, so a row whose two tenants differ is never listed.
            append(" WHERE status = 'COMPLETED' AND tenant_id = ?")
            append(" AND executive_output_tenant_id = ?")
            append(" AND executive_output_body IS NOT NULL")
            if (executiveId != null) append(" AND executive_id = ?")
            if (sourceObserveCycleId != null) append(" AND executive_output_observe_cycle_id = ?")
            // Rows are ordered by numeric seconds, then nanoseconds, then id. Two outputs in the
            // same second are ordered by their nanoseconds, and equal instants fall back to id.
            append(
                " ORDER BY executive_output_generated_epoch_seconds DESC, " +
                    "executive_output_generated_nanoseconds DESC, id DESC"
            )
        }
        connection.prepareStatement(sql).use { statement ->
            var index = 1
            statement.setString(index++, tenantId)
            statement.setString(index++, tenantId)
            if (executiveId != null) statement.setString(index++, executiveId)
            if (sourceObserveCycleId != null) statement.setString(index, sourceObserveCycleId)
            // maxRows caps the result set at the driver level, so at most limit records are
            // mapped.
            statement.maxRows = limit
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) add(executiveOutputStorageRecord(rows))
                }
            }
        }
    }

    /**
     * Returns null when the item is missing, not COMPLETED, owned by another tenant, has no
     * output, or has an output tenant that differs.
     */
    internal fun loadExecutiveOutputForWorkItemForTenant(
        workItemId: Id,
        tenantId: String
    ): ExecutiveOutputStorageRecord? = db.withConnection { connection ->
        connection.prepareStatement(
            "$EXECUTIVE_OUTPUT_SELECT WHERE id = ? AND status = 'COMPLETED' AND tenant_id = ? " +
                "AND executive_output_tenant_id = ? AND executive_output_body IS NOT NULL"
        ).use { statement ->
            statement.setString(1, workItemId.toString())
            statement.setString(2, tenantId)
            statement.setString(3, tenantId)
            statement.executeQuery().use { rows ->
                if (rows.next()) executiveOutputStorageRecord(rows) else null
            }
        }
    }

    /**
     * Moves a work item whose status is one of [expectedStatuses] to IN_PROGRESS and appends the worker run id.
     * Keeps an existing started_at and clears the blocked_reason.
     * Returns the claimed item, or null if it is missing, not in an expected status, or was changed concurrently.
     */
    fun claimWorkItemForExecution(
        id: Id,
        expectedStatuses: Set<WorkItemStatus>,
        now: Instant,
        workerRunId: Id
    ): WorkItem? = db.withConnection { c ->
        val existing = c.prepareStatement("SELECT * FROM work_item WHERE id = ?").use { ps ->
            ps.setString(1, id.toString())
            // The row is read before deciding, and a missing id returns null without any write.
            ps.executeQuery().use { rs -> if (rs.next()) workItem(rs) else null }
        } ?: return@withConnection null
        // A status outside expectedStatuses, for example a CANCELLED item when only QUEUED is
        // expected, returns null without writing.
        if (existing.status !in expectedStatuses) return@withConnection null
        val updatedRuns = existing.workerRunIds + workerRunId
        // Reclaiming an item that was already started keeps its first start time.
        val claimedAt = existing.startedAt ?: now
        // The update applies only while the status is still the one just read. If another writer
        // changed it first, zero rows change and null is returned instead of the claimed copy.
        val rows = c.prepareStatement(
            """UPDATE work_item
SET status = ?, started_at = ?, blocked_reason = NULL, worker_run_ids = ?
WHERE id = ? AND status = ?"""
        ).use { ps ->
            ps.setString(1, WorkItemStatus.IN_PROGRESS.name)
            ps.setString(2, claimedAt.toString())
            // The new run id is appended without deduplication.
            ps.setString(3, updatedRuns.joinToString(","))
            ps.setString(4, id.toString())
            ps.setString(5, existing.status.name)
            ps.executeUpdate()
        }
        if (rows != 1) return@withConnection null
        existing.copy(
            status = WorkItemStatus.IN_PROGRESS,
            startedAt = claimedAt,
            blockedReason = null,
            workerRunIds = updatedRuns
        )
    }

    /**
     * Inserts the given evidence as is and returns its own publishedAt, not a clock reading.
     */
    fun insertEvidence(evidence: ExecutiveEvidence): Instant = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO executive_evidence(id, executive_id, objective_id, work_item_id, kind,
               summary, content_hash, content_ref, published_at, executive_version,
               runtime_environment, commit_sha)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, evidence.id.toString())
            ps.setString(2, evidence.executiveId)
            ps.setString(3, evidence.objectiveId)
            // workItemId is optional and is stored as null when the evidence is not tied to a work
            // item.
            ps.setString(4, evidence.workItemId?.toString())
            ps.setString(5, evidence.kind.name)
            ps.setString(6, evidence.summary)
            ps.setString(7, evidence.contentHash)
            ps.setString(8, evidence.contentRef)
            ps.setString(9, evidence.publishedAt.toString())
            ps.setInt(10, evidence.executiveVersion)
            ps.setString(11, evidence.runtimeEnvironment)
            ps.setString(12, evidence.commitSha)
            ps.executeUpdate()
        }
        evidence.publishedAt
    }

    /**
     * This and the two loaders below order by the published_at text ascending and map each row
     * with toEvidence.
     */
    fun loadEvidence(executiveId: String): List<ExecutiveEvidence> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM executive_evidence WHERE executive_id = ? ORDER BY published_at ASC"
        ).use { ps ->
            ps.setString(1, executiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(toEvidence(rs))
                }
            }
        }
    }

    fun loadEvidenceForObjective(objectiveId: String): List<ExecutiveEvidence> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM executive_evidence WHERE objective_id = ? ORDER BY published_at ASC"
        ).use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(toEvidence(rs))
                }
            }
        }
    }

    fun loadEvidenceForWorkItem(workItemId: Id): List<ExecutiveEvidence> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM executive_evidence WHERE work_item_id = ? ORDER BY published_at ASC"
        ).use { ps ->
            ps.setString(1, workItemId.toString())
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(toEvidence(rs))
                }
            }
        }
    }

    /** Tenant-bound variant: only evidence whose objective or work item belongs to the given tenant. */
    fun loadEvidenceForTenant(executiveId: String, tenantId: String): List<ExecutiveEvidence> {
        // Evidence is kept if its objective belongs to the tenant, if its work item does, or if
        // that work item holds an output recorded for the tenant; && binds tighter than ||.
        // Evidence with neither an objective nor a work item is dropped. loadObjectives runs again
        // for every evidence row, and each work item is loaded per row.
        return loadEvidence(executiveId).filter { ev ->
            ev.objectiveId != null &&
                loadObjectives(executiveId).any { it.id == ev.objectiveId && it.tenantId == tenantId } ||
                ev.workItemId
                    ?.let { workItemId ->
                        loadWorkItem(workItemId)?.tenantId == tenantId ||
                            loadExecutiveOutputForWorkItemForTenant(workItemId, tenantId) != null
                    }
                    ?: false
        }
    }

    /** Tenant-bound variant: only work item if it belongs to the given tenant. */
    fun loadWorkItemForTenant(workItemId: Id, tenantId: String): WorkItem? {
        // Returns null both for a missing item and for another tenant's item.
        return loadWorkItem(workItemId)?.takeIf { it.tenantId == tenantId }
    }

    /**
     * Maps SELECT * rows from executive_evidence. An unknown kind fails with
     * IllegalArgumentException from valueOf, and a null work_item_id stays null.
     */
    private fun toEvidence(rs: ResultSet) = ExecutiveEvidence(
        id = Id(rs.getString("id")),
        executiveId = rs.getString("executive_id"),
        objectiveId = rs.getString("objective_id"),
        workItemId = rs.getString("work_item_id")?.let { Id(it) },
        kind = EvidenceKind.valueOf(rs.getString("kind")),
        summary = rs.getString("summary"),
        contentHash = rs.getString("content_hash"),
        contentRef = rs.getString("content_ref"),
        publishedAt = Instant.parse(rs.getString("published_at")),
        executiveVersion = rs.getInt("executive_version"),
        runtimeEnvironment = rs.getString("runtime_environment"),
        commitSha = rs.getString("commit_sha")
    )

    /**
     * content_hash is the lowercase hex SHA-256 of payloadJson's UTF-8 bytes, computed here rather
     * than taken from the event. The method returns the event's own occurredAt.
     */
    fun insertAuditEvent(event: ExecutiveAuditEvent): Instant = db.withConnection { c ->
        val hash = sha256(event.payloadJson)
        c.prepareStatement(
            """INSERT INTO executive_audit_event(id, executive_id, event_type, payload_json, content_hash, occurred_at)
               VALUES(?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, event.id.toString())
            ps.setString(2, event.executiveId)
            ps.setString(3, event.eventType)
            ps.setString(4, event.payloadJson)
            ps.setString(5, hash)
            ps.setString(6, event.occurredAt.toString())
            ps.executeUpdate()
        }
        event.occurredAt
    }

    /**
     * content_hash is not selected, so loaded events carry only the stored payload, and nothing
     * here checks that payload against its hash.
     */
    fun loadAuditEvents(executiveId: String): List<ExecutiveAuditEvent> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, executive_id, event_type, payload_json, occurred_at FROM executive_audit_event WHERE executive_id = ? ORDER BY occurred_at ASC"
        ).use { ps ->
            ps.setString(1, executiveId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            ExecutiveAuditEvent(
                                id = Id(rs.getString("id")),
                                executiveId = rs.getString("executive_id"),
                                eventType = rs.getString("event_type"),
                                payloadJson = rs.getString("payload_json"),
                                occurredAt = Instant.parse(rs.getString("occurred_at"))
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Shared by loadInstance and loadAllInstances. pausedAt and stoppedAt may be null, while
     * created_at and updated_at must parse.
     */
    private fun executiveInstance(rs: ResultSet) = ExecutiveInstance(
        id = rs.getString("id"),
        manifestVersion = rs.getInt("manifest_version"),
        status = ExecutiveStatus.valueOf(rs.getString("status")),
        createdAt = Instant.parse(rs.getString("created_at")),
        updatedAt = Instant.parse(rs.getString("updated_at")),
        pausedAt = rs.getString("paused_at")?.let { Instant.parse(it) },
        stoppedAt = rs.getString("stopped_at")?.let { Instant.parse(it) }
    )

    /**
     * Reverses insertWorkItem's encoding. Columns read through safeString, safeInt or the try
     * block below still map when absent, as empty strings, 0 or a null tenant.
     */
    private fun workItem(rs: ResultSet) = WorkItem(
        id = Id(rs.getString("id")),
        executiveId = rs.getString("executive_id"),
        objectiveId = rs.getString("objective_id"),
        title = rs.getString("title"),
        description = rs.getString("description"),
        status = WorkItemStatus.valueOf(rs.getString("status")),
        priority = rs.getInt("priority"),
        kind = WorkItemKind.valueOf(rs.getString("kind")),
        acceptanceCriteria = rs.getString("acceptance_criteria").split("\n").filter { it.isNotBlank() },
        modelBudget = TokenBudget(0, 0, rs.getString("model_budget").toLong()),
        timeBudgetMs = rs.getLong("time_budget_ms"),
        retryCount = rs.getInt("retry_count"),
        maxRetries = rs.getInt("max_retries"),
        createdAt = Instant.parse(rs.getString("created_at")),
        startedAt = rs.getString("started_at")?.let { Instant.parse(it) },
        completedAt = rs.getString("completed_at")?.let { Instant.parse(it) },
        blockedReason = rs.getString("blocked_reason"),
        workerRunIds = rs.getString("worker_run_ids").split(",").filter { it.isNotBlank() }.map { Id(it) },
        resolvedModelId = safeString(rs, "resolved_model_id"),
        toolPermissions = ToolPermissions(
            allowedTools = safeString(rs, "tool_permissions_allowed").split(",").filter { it.isNotBlank() },
            deniedTools = safeString(rs, "tool_permissions_denied").split(",").filter { it.isNotBlank() }
        ),
        highRisk = safeInt(rs, "high_risk") == 1,
        tenantId = try {
            // A missing tenant_id column, or any exception while reading it, yields a null tenant
            // rather than failing the row.
            rs.getString("tenant_id")
        } catch (_: Exception) {
            null
        }
    )

    /**
     * A missing column or any read exception becomes "", and a SQL NULL also becomes "" through
     * getStringFromNullable, so callers never see null.
     */
    private fun safeString(rs: ResultSet, column: String): String {
        return try { rs.getStringFromNullable(column) } catch (_: Exception) { "" }
    }

    /**
     * JDBC getInt returns 0 for SQL NULL, and a missing column becomes 0 here, so high_risk reads
     * as false in both cases.
     */
    private fun safeInt(rs: ResultSet, column: String): Int {
        return try { rs.getIntFromNullable(column) } catch (_: Exception) { 0 }
    }

    private fun ResultSet.getStringFromNullable(column: String): String = getString(column) ?: ""
    private fun ResultSet.getIntFromNullable(column: String): Int = getInt(column)

    /**
     * Same query as loadWorkItem, but on the caller's connection, so it runs within the enclosing
     * transaction.
     */
    private fun loadWorkItemTx(connection: Connection, id: Id): WorkItem? {
        return connection.prepareStatement("SELECT * FROM work_item WHERE id = ?").use { statement ->
            statement.setString(1, id.toString())
            statement.executeQuery().use { rows ->
                if (rows.next()) workItem(rows) else null
            }
        }
    }

    /**
     * Selects the output columns whatever the status and returns a record even when no output
     * exists; callers tell the cases apart by checking whether body is null.
     */
    private fun loadExecutiveOutputTx(
        connection: Connection,
        id: Id
    ): ExecutiveOutputStorageRecord? {
        return connection.prepareStatement(
            "$EXECUTIVE_OUTPUT_SELECT WHERE id = ?"
        ).use { statement ->
            statement.setString(1, id.toString())
            statement.executeQuery().use { rows -> if (rows.next()) executiveOutputStorageRecord(rows) else null }
        }
    }

    /**
     * Records an audit evidence receipt for the stored output of the work item, or verifies that an
     * existing receipt matches it.
     */
    private fun ensureExecutiveOutputEvidence(
        connection: Connection,
        item: WorkItem,
        record: ExecutiveOutputStorageRecord
    ) {
        // The stored envelope is validated first, so a receipt is never written or accepted for a
        // row whose columns no longer reproduce their envelope hash.
        val outputEnvelopeSha256 = requireValidEnvelope(record, item.id)
        // The receipt id depends only on the work item: "ev-output-" plus the first 24 hex digits
        // of the id's SHA-256. Each work item therefore maps to one receipt id, and a retry finds
        // the earlier receipt.
        val evidenceId = "ev-output-${sha256(item.id.toString()).take(24)}"
        val contentRef = "work-item:${item.id}#executive-output"
        // Only the identifying columns are read for comparison; summary, published_at,
        // runtime_environment and commit_sha are not part of the check.
        val existingEvidence = connection.prepareStatement(
            """SELECT executive_id, objective_id, work_item_id, kind, content_hash, content_ref,
       executive_version
FROM executive_evidence WHERE id = ?"""
        ).use { statement ->
            statement.setString(1, evidenceId)
            statement.executeQuery().use { rows ->
                if (!rows.next()) {
                    null
                } else {
                    listOf(
                        rows.getString("executive_id"),
                        rows.getString("objective_id"),
                        rows.getString("work_item_id"),
                        rows.getString("kind"),
                        rows.getString("content_hash"),
                        rows.getString("content_ref"),
                        rows.getInt("executive_version").toString()
                    )
                }
            }
        }
        // Fields are compared as text. The stored executive_version integer is turned into a
        // string and matched against the record's text form of the output's executive version.
        val expected = listOf(
            item.executiveId,
            item.objectiveId,
            item.id.toString(),
            "AUDIT_RECORD",
            outputEnvelopeSha256,
            contentRef,
            requireNotNull(record.executiveVersion)
        )
        // An existing receipt with any differing field raises a conflict, while a matching receipt
        // means nothing is written.
        if (existingEvidence != null) {
            if (existingEvidence != expected) throw ExecutiveOutputConflictException(item.id)
            return
        }
        connection.prepareStatement(
            """INSERT INTO executive_evidence(
    id, executive_id, objective_id, work_item_id, kind, summary, content_hash,
    content_ref, published_at, executive_version, runtime_environment, commit_sha
) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { statement ->
            statement.setString(1, evidenceId)
            statement.setString(2, item.executiveId)
            statement.setString(3, item.objectiveId)
            statement.setString(4, item.id.toString())
            statement.setString(5, "AUDIT_RECORD")
            statement.setString(
                6,
                "Actual Executive V2 output was produced for work item ${item.id}; " +
                    "this receipt does not validate the output's claims."
            )
            statement.setString(7, outputEnvelopeSha256)
            statement.setString(8, contentRef)
            // The receipt's published_at is the output's generatedAt text. requireNotNull fails
            // with IllegalArgumentException if generatedAt or executiveVersion is absent.
            statement.setString(9, requireNotNull(record.generatedAt))
            statement.setInt(10, requireNotNull(record.executiveVersion).toInt())
            statement.setString(11, "EXECUTIVE_V2_WORK_ITEM")
            // commit_sha is bound explicitly as a typed SQL NULL.
            statement.setNull(12, java.sql.Types.VARCHAR)
            statement.executeUpdate()
        }
    }

    /**
     * Reads exactly the columns listed in EXECUTIVE_OUTPUT_SELECT, so it can only map rows from
     * queries that select all of them.
     */
    private fun executiveOutputStorageRecord(rs: ResultSet) = ExecutiveOutputStorageRecord(
        workItemId = rs.getString("id"),
        workItemTenantId = rs.getString("tenant_id"),
        legacyWorkerRunIdsCsv = rs.getString("worker_run_ids"),
        objectiveId = rs.getString("objective_id"),
        executiveId = rs.getString("executive_id"),
        modelId = rs.getString("resolved_model_id"),
        tenantId = rs.getString("executive_output_tenant_id"),
        workerRunId = rs.getString("executive_output_worker_run_id"),
        body = rs.getString("executive_output_body"),
        sha256 = rs.getString("executive_output_sha256"),
        envelopeSha256 = rs.getString("executive_output_envelope_sha256"),
        version = rs.getString("executive_output_version"),
        generatedAt = rs.getString("executive_output_generated_at"),
        generatedAtEpochSeconds = rs.getString("executive_output_generated_epoch_seconds"),
        generatedAtNanoseconds = rs.getString("executive_output_generated_nanoseconds"),
        executiveVersion = rs.getString("executive_output_executive_version"),
        reportingPeriodStart = rs.getString("executive_output_reporting_period_start"),
        reportingPeriodEnd = rs.getString("executive_output_reporting_period_end"),
        sourceObserveCycleId = rs.getString("executive_output_observe_cycle_id"),
        evidenceReferencesJson = rs.getString("executive_output_evidence_refs"),
        confidence = rs.getString("executive_output_confidence")
    )

    /**
     * Whether the stored output matches the given write exactly, including hashes and timestamps.
     */
    private fun sameOutput(
        record: ExecutiveOutputStorageRecord,
        output: ExecutiveOutputWrite,
        bodyHash: String,
        envelopeHash: String,
        evidenceReferencesJson: String
    ): Boolean {
        // Every field is compared as text, so the write's values are converted with toString
        // exactly as they were bound. For example, nanosecondsOfSecond 500000000 must match the
        // stored "500000000", and a null reporting period on both sides counts as equal.
        return record.tenantId == output.tenantId &&
            record.workerRunId == output.workerRunId.toString() &&
            record.body == output.body &&
            record.sha256 == bodyHash &&
            record.envelopeSha256 == envelopeHash &&
            record.version == output.version &&
            record.generatedAt == output.generatedAt.toString() &&
            record.generatedAtEpochSeconds == output.generatedAt.epochSeconds.toString() &&
            record.generatedAtNanoseconds == output.generatedAt.nanosecondsOfSecond.toString() &&
            record.executiveVersion == output.executiveVersion.toString() &&
            record.reportingPeriodStart == output.reportingPeriodStart?.toString() &&
            record.reportingPeriodEnd == output.reportingPeriodEnd?.toString() &&
            record.sourceObserveCycleId == output.sourceObserveCycleId &&
            record.evidenceReferencesJson == evidenceReferencesJson &&
            record.confidence == output.confidence?.name
    }

    /**
     * Recomputes the envelope hash from the row's stored columns and returns it only if it equals
     * the stored envelope hash. A null required column, or any mismatch, raises
     * ExecutiveOutputConflictException.
     */
    private fun requireValidEnvelope(record: ExecutiveOutputStorageRecord, workItemId: Id): String {
        // modelId falls back to "" because the workItem mapper turns a null resolved_model_id into
        // "" before the write-time envelope is built, so both sides hash the same value. The
        // reporting period, cycle id and confidence stay nullable, as they were at write time.
        val expectedEnvelope = ExecutiveOutputIntegrity.envelopeSha256(
            ExecutiveOutputEnvelopeFields(
                workItemId = workItemId.toString(),
                workItemTenantId = record.workItemTenantId ?: throw ExecutiveOutputConflictException(workItemId),
                objectiveId = record.objectiveId ?: throw ExecutiveOutputConflictException(workItemId),
                executiveId = record.executiveId ?: throw ExecutiveOutputConflictException(workItemId),
                modelId = record.modelId.orEmpty(),
                tenantId = record.tenantId ?: throw ExecutiveOutputConflictException(workItemId),
                workerRunId = record.workerRunId ?: throw ExecutiveOutputConflictException(workItemId),
                bodySha256 = record.sha256 ?: throw ExecutiveOutputConflictException(workItemId),
                version = record.version ?: throw ExecutiveOutputConflictException(workItemId),
                generatedAt = record.generatedAt ?: throw ExecutiveOutputConflictException(workItemId),
                reportingPeriodStart = record.reportingPeriodStart,
                reportingPeriodEnd = record.reportingPeriodEnd,
                sourceObserveCycleId = record.sourceObserveCycleId,
                evidenceReferencesJson = record.evidenceReferencesJson ?: throw ExecutiveOutputConflictException(workItemId),
                confidence = record.confidence,
                executiveVersion = record.executiveVersion ?: throw ExecutiveOutputConflictException(workItemId)
            )
        )
        // When the stored hash differs from the recomputed one, the stored columns and their hash
        // disagree, and the output is treated as conflicting.
        if (record.envelopeSha256 != expectedEnvelope) {
            throw ExecutiveOutputConflictException(workItemId)
        }
        return expectedEnvelope
    }

    /** Tenant-bound variant: only queued work items belonging to the given tenant. */
    fun loadQueuedWorkItemsForTenant(executiveId: String, tenantId: String): List<WorkItem> =
        loadQueuedWorkItems(executiveId).filter { it.tenantId == tenantId }

    /**
     * Returns 64 lowercase hex characters; "%02x" pads each byte to two digits, so a byte of 10
     * becomes "0a".
     */
    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * Shared column list for the output readers, to which callers append their own WHERE
         * clause. status is not selected, so status filtering happens only in those clauses.
         */
        private const val EXECUTIVE_OUTPUT_SELECT = """
            SELECT id, tenant_id, worker_run_ids, objective_id, executive_id, resolved_model_id,
                   executive_output_tenant_id, executive_output_worker_run_id,
                   executive_output_body, executive_output_sha256,
                   executive_output_envelope_sha256, executive_output_version,
                   executive_output_generated_at, executive_output_generated_epoch_seconds,
                   executive_output_generated_nanoseconds, executive_output_executive_version,
                   executive_output_reporting_period_start, executive_output_reporting_period_end,
                   executive_output_observe_cycle_id, executive_output_evidence_refs,
                   executive_output_confidence
            FROM work_item
            """
    }
}
