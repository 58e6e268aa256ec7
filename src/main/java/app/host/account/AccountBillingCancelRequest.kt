/*
 * Serializable one-field payload that identifies a tenant by its string ID.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountBillingCancelRequest(
    val tenantId: String,
)
