package app.host.executive

import app.host.persistence.ExecutiveOutputStorageRecord
import app.host.persistence.ExecutiveOutputWrite
import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Validated status transitions for work items.
 *
 * State machine (terminal states are immutable):
 *
 * ```
 *   QUEUED            ──▶ IN_PROGRESS | AWAITING_APPROVAL | BLOCKED | CANCELLED | FAILED
 *   IN_PROGRESS       ──▶ AWAITING_APPROVAL | BLOCKED | COMPLETED | FAILED | CANCELLED
 *   AWAITING_APPROVAL ──▶ IN_PROGRESS | BLOCKED | FAILED | CANCELLED
 *   BLOCKED           ──▶ IN_PROGRESS | QUEUED | FAILED | CANCELLED
 *   COMPLETED, FAILED, CANCELLED: terminal
 * ```
 *
 * Illegal transitions are rejected via [IllegalWorkItemTransition].
 */
class ExecutionStateService(
    private val executiveRepository: ExecutiveRepository,
) {

    /**
     * Transition [workItemId] to [to], enforcing the state machine. Returns the updated
     * work item. Throws [IllegalWorkItemTransition] for any illegal transition or unknown id.
     *
     * `BLOCKED` requires a non-blank [blockedReason].
     */
    fun transition(
        workItemId: Id,
        to: WorkItemStatus,
        now: Instant = Clock.System.now(),
        blockedReason: String? = null,
        appendWorkerRunId: Id? = null,
    ): WorkItem {
        // An unknown id is reported as an illegal transition with a null source status rather than
        // returning null, unlike the tenant-scoped variant.
        val current = executiveRepository.loadWorkItem(workItemId)
            ?: throw IllegalWorkItemTransition(
                workItemId = workItemId,
                from = null,
                to = to,
                message = "work item not found",
            )
        // Same-status calls skip both the legality check and the BLOCKED reason check, so a
        // terminal item can be rewritten with a new timestamp or run id, and BLOCKED can be re-set
        // with a blank reason.
        if (current.status == to) {
            // Self-transition: the update is still written; only the state guard is
            // short-circuited because from == to is trivially legal.
            return executiveRepository.updateWorkItemStatus(
                id = workItemId, newStatus = to, now = now,
                blockedReason = blockedReason, appendWorkerRunId = appendWorkerRunId,
            ) ?: current
        }
        // Legality is checked before the BLOCKED reason, so an illegal move to BLOCKED reports the
        // state-machine message, not the missing reason.
        if (!isLegal(current.status, to)) {
            throw IllegalWorkItemTransition(workItemId, current.status, to, illegalMessage(current.status, to))
        }
        // BLOCKED must carry a diagnostic reason.
        if (to == WorkItemStatus.BLOCKED && blockedReason.isNullOrBlank()) {
            throw IllegalWorkItemTransition(
                workItemId, current.status, to,
                message = "BLOCKED requires a non-blank blockedReason",
            )
        }
        // The item was read once above; a null here means the row disappeared between the load and
        // the write, and no re-check of the status is made.
        val updated = executiveRepository.updateWorkItemStatus(
            id = workItemId,
            newStatus = to,
            now = now,
            blockedReason = blockedReason,
            appendWorkerRunId = appendWorkerRunId,
        ) ?: throw IllegalWorkItemTransition(workItemId, current.status, to, "work item vanished mid-transition")
        return updated
    }

    /**
     * Tenant-scoped variant of [transition]. Returns null when the work item does not exist
     * for [tenantId].
     */
    fun transitionForTenant(
        workItemId: Id,
        tenantId: String,
        to: WorkItemStatus,
        now: Instant = Clock.System.now(),
        blockedReason: String? = null,
        appendWorkerRunId: Id? = null,
    ): WorkItem? {
        // A missing item or one owned by another tenant both yield null, so callers cannot tell
        // the two apart; illegal moves still throw.
        val current = executiveRepository.loadWorkItemForTenant(workItemId, tenantId) ?: return null
        // Mirrors the self-transition shortcut in transition, including skipping the BLOCKED
        // reason check.
        if (current.status == to) {
            return executiveRepository.updateWorkItemStatusForTenant(
                workItemId, tenantId, to, now, blockedReason, appendWorkerRunId,
            ) ?: current
        }
        if (!isLegal(current.status, to)) {
            throw IllegalWorkItemTransition(workItemId, current.status, to, illegalMessage(current.status, to))
        }
        if (to == WorkItemStatus.BLOCKED && blockedReason.isNullOrBlank()) {
            throw IllegalWorkItemTransition(
                workItemId, current.status, to,
                message = "BLOCKED requires a non-blank blockedReason",
            )
        }
        // Null here still throws, because the item was seen for this tenant a moment earlier.
        val updated = executiveRepository.updateWorkItemStatusForTenant(
            workItemId, tenantId, to, now, blockedReason, appendWorkerRunId,
        ) ?: throw IllegalWorkItemTransition(workItemId, current.status, to, "work item vanished mid-transition")
        return updated
    }

    /**
     * Completes [workItemId] together with its executive output. The work item must belong to
     * the output's tenant and be allowed to move to COMPLETED (or already be COMPLETED).
     */
    internal fun completeWithExecutiveOutput(
        workItemId: Id,
        output: ExecutiveOutputWrite,
    ): ExecutiveOutputStorageRecord {
        val current = executiveRepository.loadWorkItem(workItemId)
            ?: throw IllegalWorkItemTransition(workItemId, null, WorkItemStatus.COMPLETED, "work item not found")
        // Checked before legality so a cross-tenant item never reveals whether its status would
        // allow completion.
        if (current.tenantId != output.tenantId) {
            throw IllegalWorkItemTransition(
                workItemId, current.status, WorkItemStatus.COMPLETED,
                "work item is not bound to the output tenant",
            )
        }
        // Unlike transition, an already COMPLETED item is accepted explicitly here, since isLegal
        // rejects every move out of a terminal state, including COMPLETED to COMPLETED.
        if (current.status != WorkItemStatus.COMPLETED && !isLegal(current.status, WorkItemStatus.COMPLETED)) {
            throw IllegalWorkItemTransition(
                workItemId, current.status, WorkItemStatus.COMPLETED,
                illegalMessage(current.status, WorkItemStatus.COMPLETED),
            )
        }
        // Completion and the output write are delegated as one repository call; no status update
        // is made here.
        return executiveRepository.completeWorkItemWithExecutiveOutput(workItemId, output)
    }

    /** Pure: is the transition `from → to` allowed by the state machine? (Self-transitions are
     *  a separate, always-legal case and never reach here from [transition].) */
    fun isLegal(from: WorkItemStatus, to: WorkItemStatus): Boolean = when (from) {
        // QUEUED cannot go straight to COMPLETED; it must pass through IN_PROGRESS first.
        WorkItemStatus.QUEUED -> to in setOf(
            WorkItemStatus.IN_PROGRESS, WorkItemStatus.AWAITING_APPROVAL,
            WorkItemStatus.BLOCKED, WorkItemStatus.CANCELLED, WorkItemStatus.FAILED,
        )
        WorkItemStatus.IN_PROGRESS -> to in setOf(
            WorkItemStatus.AWAITING_APPROVAL, WorkItemStatus.BLOCKED,
            WorkItemStatus.COMPLETED, WorkItemStatus.FAILED, WorkItemStatus.CANCELLED,
        )
        // Approval cannot complete an item directly; it returns to IN_PROGRESS before COMPLETED.
        WorkItemStatus.AWAITING_APPROVAL -> to in setOf(
            WorkItemStatus.IN_PROGRESS, WorkItemStatus.BLOCKED,
            WorkItemStatus.FAILED, WorkItemStatus.CANCELLED,
        )
        // BLOCKED → QUEUED reset is allowed.
        WorkItemStatus.BLOCKED -> to in setOf(
            WorkItemStatus.IN_PROGRESS, WorkItemStatus.QUEUED,
            WorkItemStatus.FAILED, WorkItemStatus.CANCELLED,
        )
        // Terminal — immutable: no outgoing transition, not even to itself (self-transitions
        // are short-circuited in [transition] before they reach here).
        WorkItemStatus.COMPLETED, WorkItemStatus.FAILED, WorkItemStatus.CANCELLED -> false
    }

    /**
     * The same wording is used for every rejection, including non-terminal ones.
     */
    private fun illegalMessage(from: WorkItemStatus, to: WorkItemStatus): String =
        "illegal transition $from → $to (terminal states are immutable; see ExecutionStateService " +
            "state machine)"

    /** All statuses in phase order. */
    fun phaseOrder(): List<WorkItemStatus> = listOf(
        WorkItemStatus.QUEUED,
        WorkItemStatus.IN_PROGRESS,
        WorkItemStatus.AWAITING_APPROVAL,
        WorkItemStatus.BLOCKED,
        WorkItemStatus.COMPLETED,
        WorkItemStatus.FAILED,
        WorkItemStatus.CANCELLED,
    )
}
