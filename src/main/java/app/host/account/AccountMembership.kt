/*
 * Holds one person's membership in an account as a serializable value; both role fields default to
 * values that CanonicalEnterpriseRole derives from the raw role.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults, so absent role fields are derived from
 * role.
 */
@Serializable
data class AccountMembership(
    val membershipId: String,
    val role: String,
    val status: String,
    val joinedAtMillis: Long?,
    val accountId: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val canonicalEnterpriseRole: String = CanonicalEnterpriseRole.normalizeRoleCode(role),
    val roleDisplayName: String = CanonicalEnterpriseRole.displayNameFor(role),
    val departmentId: String? = null,
    val licenceStatus: String? = null,
    val licenceProductKey: String? = null,
    val seatRequestedAtMillis: Long? = null,
    val accountClassification: String? = null,
)
