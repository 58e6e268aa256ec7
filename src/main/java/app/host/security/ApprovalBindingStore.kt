package app.host.security

import app.shared.domain.ApprovalBinding
import kotlinx.datetime.Instant

/**
 * Stores and looks up approval bindings per tenant. Consumption is separate from lookup so a
 * binding is tied to exactly one action run when consumed.
 */
interface ApprovalBindingStore {
    fun store(approval: ApprovalBinding)
    /**
     * Returns null when no binding has this id; performs no tenant check, unlike findForTenant.
     */
    fun find(approvalId: String): ApprovalBinding?
    /**
     * Like [find], but only returns the approval if its tenant matches one of the
     * caller's tenant keys.
     */
    fun findForTenant(approvalId: String, callerTenantKeys: Collection<String>): ApprovalBinding?
    fun findByAction(tenantId: String, actionHash: String): ApprovalBinding?
    fun findLatestForIntent(tenantId: String, executiveId: String, actionType: String): ApprovalBinding?
    fun listForTenant(tenantId: String): List<ApprovalBinding>

    /**
     * Consumes [approval] if it is still fresh at [now], binding it to [actionRunId].
     * Returns the consumed binding, or null if it could not be consumed.
     */
    fun consumeIfFresh(
        approval: ApprovalBinding,
        now: Instant,
        actionRunId: String,
    ): ApprovalBinding?
}
