/*
 * Holds one tenant membership record for an account, serializable with kotlinx.serialization,
 * where the canonical role and role display name default to values derived from role.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * When canonicalEnterpriseRole or roleDisplayName is omitted, in a constructor call or in decoded
 * input, it is derived from role; a null role leaves both null.
 */
@Serializable
data class AccountTenant(
    val tenantId: String,
    val tenantType: String,
    val name: String,
    val status: String,
    val createdAtMillis: Long,
    val role: String?,
    val canonicalEnterpriseRole: String? = role?.let(CanonicalEnterpriseRole::normalizeRoleCode),
    val roleDisplayName: String? = role?.let(CanonicalEnterpriseRole::displayNameFor),
    val membershipId: String? = null,
    val licenceStatus: String? = null,
    val licenceProductKey: String? = null,
    val seatRequestedAtMillis: Long? = null,
    val accountClassification: String? = null
)
