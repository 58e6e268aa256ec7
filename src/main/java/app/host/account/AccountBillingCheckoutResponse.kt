/*
 * Serializable checkout result holding the provider, the checkout URL, and whether a browser
 * opened.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountBillingCheckoutResponse(
    val provider: String,
    val checkoutUrl: String,
    val browserOpened: Boolean,
)
