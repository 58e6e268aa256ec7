/*
 * Serializable payload that requires an email and a role; a missing departmentId decodes as null
 * and missing groupIds as an empty list.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountInvitationCreateRequest(
    val email: String,
    val role: String,
    val departmentId: String? = null,
    val groupIds: List<String> = emptyList(),
)
