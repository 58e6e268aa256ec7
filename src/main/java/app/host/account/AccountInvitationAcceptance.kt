/*
 * Serializable value holding membership, tenant, role and status, each a required non-null string.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountInvitationAcceptance(
    val membershipId: String,
    val tenantId: String,
    val role: String,
    val status: String,
)
