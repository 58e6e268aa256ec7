/*
 * A serializable record of an account's membership in one tenant workspace, whose canonical role
 * code and display name default to values derived from the raw role.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * The role-derived defaults are computed only at construction, so copy(role = ...) keeps the old
 * canonical code and display name unless they are passed too.
 */
@Serializable
data class AccountWorkspace(
    val tenantId: String,
    val tenantType: String,
    val name: String,
    val status: String,
    val role: String,
    val canonicalEnterpriseRole: String = CanonicalEnterpriseRole.normalizeRoleCode(role),
    val roleDisplayName: String = CanonicalEnterpriseRole.displayNameFor(role),
    val membershipId: String? = null,
    val licenceStatus: String? = null,
    val licenceProductKey: String? = null,
    val seatRequestedAtMillis: Long? = null,
    val accountClassification: String? = null
)
