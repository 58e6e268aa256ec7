/*
 * Keeps approval bindings in a SQLite table reached through a connection provider, creating the
 * table and its indexes before any read or write. store writes a whole row keyed by approval_id,
 * the finders read rows back through toApproval, and consumeIfFresh moves a granted, unconsumed
 * row to CONSUMED with a conditional update. Instants are stored as Instant.toString text and
 * enums by name, and are parsed back with Instant.parse and valueOf. ensureSchema and
 * consumeIfFresh are both synchronized on the same instance, so schema setup and consumption never
 * run at the same time within one store.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.StepUpAuthStatus
import java.sql.Connection
import java.sql.ResultSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.datetime.Instant

/**
 * Every operation calls connectionProvider anew and closes only the statements and result sets it
 * opens.
 */
class SqliteApprovalBindingStore(
    private val connectionProvider: () -> Connection,
) : ApprovalBindingStore {
    /**
     * Read and written only inside ensureSchema, which every public method calls first.
     */
    private val schemaInit = AtomicBoolean(false)

    private fun connection(): Connection = connectionProvider()

    @Synchronized
    private fun ensureSchema() {
        // Synchronized so exactly one caller runs the DDL while others wait for it to finish.
        // The flag is set only after the DDL succeeds, so a failure is retried on the next call.
        if (!schemaInit.get()) {
            connection().createStatement().use { stmt ->
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS approval_binding (
                        approval_id           TEXT PRIMARY KEY,
                        tenant_id             TEXT NOT NULL,
                        user_id               TEXT NOT NULL,
                        executive_id          TEXT NOT NULL,
                        action_type           TEXT NOT NULL,
                        target                TEXT NOT NULL,
                        action_hash           TEXT NOT NULL,
                        content_hash          TEXT NOT NULL,
                        policy_version        TEXT NOT NULL,
                        timestamp             TEXT NOT NULL,
                        expiry                TEXT NOT NULL,
                        nonce                 TEXT NOT NULL,
                        risk_class            TEXT NOT NULL,
                        step_up_auth_status   TEXT NOT NULL,
                        state                 TEXT NOT NULL,
                        consumed_at           TEXT,
                        consumed_by_action_run_id TEXT
                    )
                    """.trimIndent(),
                )
                // Each index matches a lookup below: (tenant_id, action_hash) serves findByAction
                // and (tenant_id, executive_id, action_type) serves findLatestForIntent.
                stmt.execute(
                    "CREATE INDEX IF NOT EXISTS idx_approval_tenant_action ON approval_binding(tenant_id, action_hash)",
                )
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_approval_state ON approval_binding(state)")
                stmt.execute(
                    "CREATE INDEX IF NOT EXISTS idx_approval_intent ON approval_binding(tenant_id, executive_id, action_type)",
                )
            }
            schemaInit.set(true)
        }
    }

    /**
     * INSERT OR REPLACE overwrites any existing row with the same approval_id, including its state
     * and consumed columns. A later consumeIfFresh holding the older copy then fails to match.
     */
    override fun store(approval: ApprovalBinding) {
        ensureSchema()
        connection().prepareStatement(
            """
            INSERT OR REPLACE INTO approval_binding
            (approval_id, tenant_id, user_id, executive_id, action_type, target, action_hash, content_hash,
             policy_version, timestamp, expiry, nonce, risk_class, step_up_auth_status, state,
             consumed_at, consumed_by_action_run_id)
            VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, approval.approvalId)
            ps.setString(2, approval.tenantId)
            ps.setString(3, approval.userId)
            ps.setString(4, approval.executiveId)
            ps.setString(5, approval.actionType)
            ps.setString(6, approval.target)
            ps.setString(7, approval.actionHash)
            ps.setString(8, approval.contentHash)
            ps.setString(9, approval.policyVersion)
            // consumeIfFresh compares these text forms for equality, and the finders sort on the
            // timestamp text, so both writes and comparisons must use the same toString form.
            ps.setString(10, approval.timestamp.toString())
            ps.setString(11, approval.expiry.toString())
            ps.setString(12, approval.nonce)
            ps.setString(13, approval.riskClass.name)
            ps.setString(14, approval.stepUpAuthStatus.name)
            ps.setString(15, approval.state.name)
            ps.setString(16, approval.consumedAt?.toString())
            ps.setString(17, approval.consumedByActionRunId)
            ps.executeUpdate()
        }
    }

    /**
     * Has no tenant filter. approval_id is the primary key, so at most one row can match.
     */
    override fun find(approvalId: String): ApprovalBinding? {
        ensureSchema()
        connection().prepareStatement("SELECT * FROM approval_binding WHERE approval_id = ?").use { ps ->
            ps.setString(1, approvalId)
            ps.executeQuery().use { rs ->
                return if (rs.next()) toApproval(rs) else null
            }
        }
    }

    override fun findForTenant(approvalId: String, callerTenantKeys: Collection<String>): ApprovalBinding? {
        // With no tenant keys, no row could match, so null is returned without running a query.
        if (callerTenantKeys.isEmpty()) return null
        ensureSchema()
        // One placeholder per key. For example, three keys give "?,?,?", bound at indexes 2, 3 and
        // 4 because index 1 holds approvalId.
        val placeholders = callerTenantKeys.joinToString(",") { "?" }
        connection().prepareStatement(
            "SELECT * FROM approval_binding WHERE approval_id = ? AND tenant_id IN ($placeholders) LIMIT 1",
        ).use { ps ->
            ps.setString(1, approvalId)
            callerTenantKeys.forEachIndexed { index, key ->
                ps.setString(index + 2, key)
            }
            ps.executeQuery().use { rs ->
                return if (rs.next()) toApproval(rs) else null
            }
        }
    }

    /**
     * Several approvals may share a tenant and action hash. Only the row with the greatest
     * timestamp text is returned, or null if there is none.
     */
    override fun findByAction(tenantId: String, actionHash: String): ApprovalBinding? {
        ensureSchema()
        connection().prepareStatement(
            "SELECT * FROM approval_binding WHERE tenant_id = ? AND action_hash = ? ORDER BY timestamp DESC LIMIT 1",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, actionHash)
            ps.executeQuery().use { rs ->
                return if (rs.next()) toApproval(rs) else null
            }
        }
    }

    /**
     * Returns the row with the greatest timestamp text for this tenant, executive and action type,
     * or null when none exists.
     */
    override fun findLatestForIntent(tenantId: String, executiveId: String, actionType: String): ApprovalBinding? {
        ensureSchema()
        connection().prepareStatement(
            "SELECT * FROM approval_binding WHERE tenant_id = ? AND executive_id = ? AND action_type = ? ORDER BY timestamp DESC LIMIT 1",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, executiveId)
            ps.setString(3, actionType)
            ps.executeQuery().use { rs ->
                return if (rs.next()) toApproval(rs) else null
            }
        }
    }

    /**
     * Returns rows newest first by timestamp text. A tenant with no rows gives an empty list.
     */
    override fun listForTenant(tenantId: String): List<ApprovalBinding> {
        ensureSchema()
        connection().prepareStatement("SELECT * FROM approval_binding WHERE tenant_id = ? ORDER BY timestamp DESC").use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val out = ArrayList<ApprovalBinding>()
                while (rs.next()) {
                    out.add(toApproval(rs))
                }
                return out
            }
        }
    }

    // The conditional update only matches an unchanged, still granted and unconsumed row,
    // so an approval can be consumed at most once.
    @Synchronized
    override fun consumeIfFresh(
        approval: ApprovalBinding,
        now: Instant,
        actionRunId: String,
    ): ApprovalBinding? {
        ensureSchema()
        // Checks the passed approval against its own action and content hashes at now. A false
        // result returns null before the table is touched.
        if (!approval.binds(approval.actionHash, approval.contentHash, now)) return null
        val consumed = approval.copy(
            state = ApprovalBindingState.CONSUMED,
            consumedAt = now,
            consumedByActionRunId = actionRunId,
        )
        // Every stored column is matched against the caller's copy. If the row was replaced with
        // any different value, has already been consumed, or is no longer GRANTED, zero rows
        // change.
        val updated = connection().prepareStatement(
            """
            UPDATE approval_binding
            SET state = ?, consumed_at = ?, consumed_by_action_run_id = ?
            WHERE approval_id = ?
              AND tenant_id = ?
              AND user_id = ?
              AND executive_id = ?
              AND action_type = ?
              AND target = ?
              AND action_hash = ?
              AND content_hash = ?
              AND policy_version = ?
              AND timestamp = ?
              AND expiry = ?
              AND nonce = ?
              AND risk_class = ?
              AND step_up_auth_status = ?
              AND state = ?
              AND consumed_at IS NULL
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, consumed.state.name)
            ps.setString(2, consumed.consumedAt.toString())
            ps.setString(3, consumed.consumedByActionRunId)
            ps.setString(4, approval.approvalId)
            ps.setString(5, approval.tenantId)
            ps.setString(6, approval.userId)
            ps.setString(7, approval.executiveId)
            ps.setString(8, approval.actionType)
            ps.setString(9, approval.target)
            ps.setString(10, approval.actionHash)
            ps.setString(11, approval.contentHash)
            ps.setString(12, approval.policyVersion)
            ps.setString(13, approval.timestamp.toString())
            ps.setString(14, approval.expiry.toString())
            ps.setString(15, approval.nonce)
            ps.setString(16, approval.riskClass.name)
            ps.setString(17, approval.stepUpAuthStatus.name)
            // This is the literal GRANTED, not approval.state, so only a row still stored as
            // GRANTED can be consumed, whatever state the in-memory copy holds.
            ps.setString(18, "GRANTED")
            ps.executeUpdate()
        }
        // The caller gets the same null whether the binds check failed or the conditional update
        // matched nothing.
        return if (updated == 1) consumed else null
    }

    /**
     * Instant.parse and valueOf throw on text they cannot read, so a row with an unknown enum name
     * fails the whole read. A NULL consumed_at maps to a null consumedAt.
     */
    private fun toApproval(rs: ResultSet): ApprovalBinding = ApprovalBinding(
        approvalId = rs.getString("approval_id"),
        tenantId = rs.getString("tenant_id"),
        userId = rs.getString("user_id"),
        executiveId = rs.getString("executive_id"),
        actionType = rs.getString("action_type"),
        target = rs.getString("target"),
        actionHash = rs.getString("action_hash"),
        contentHash = rs.getString("content_hash"),
        policyVersion = rs.getString("policy_version"),
        timestamp = Instant.parse(rs.getString("timestamp")),
        expiry = Instant.parse(rs.getString("expiry")),
        nonce = rs.getString("nonce"),
        riskClass = ActionRiskClass.valueOf(rs.getString("risk_class")),
        stepUpAuthStatus = StepUpAuthStatus.valueOf(rs.getString("step_up_auth_status")),
        state = ApprovalBindingState.valueOf(rs.getString("state")),
        consumedAt = rs.getString("consumed_at")?.let { Instant.parse(it) },
        consumedByActionRunId = rs.getString("consumed_by_action_run_id"),
    )
}
