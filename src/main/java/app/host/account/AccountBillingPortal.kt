/*
 * Serializable holder for a single billing portal URL string.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountBillingPortal(
    val portalUrl: String,
)
