package app.host.account

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Record of an enterprise tool execution.
 */
@Serializable
data class EnterpriseExecutedToolRecord(
    val executionId: String = "tex-${UUID.randomUUID().toString().take(8)}",
    val tenantId: String,
    val callerAccountId: String,
    val agentId: String? = null,
    val toolName: String,
    val riskTier: String,
    val status: String,
    val approvalConfirmed: Boolean = false,
    val promptInjectionBlocked: Boolean = false,
    val resourceId: String? = null,
    val outputSummary: String,
    val deniedReasonCode: String? = null,
)
