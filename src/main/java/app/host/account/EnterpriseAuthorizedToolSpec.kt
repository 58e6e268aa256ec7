/*
 * Serializable tool entry needing only toolName; omitted fields decode as READ_ONLY, no approval,
 * empty source set.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAuthorizedToolSpec(
    val toolName: String,
    val riskTier: String = "READ_ONLY",
    val requiresApproval: Boolean = false,
    val allowedSourceIds: Set<String> = emptySet(),
)
