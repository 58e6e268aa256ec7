/*
 * Serializable payload with tenant and plan keys; openBrowser defaults to false.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountBillingCheckoutRequest(
    val tenantId: String,
    val planKey: String,
    val openBrowser: Boolean = false,
)
