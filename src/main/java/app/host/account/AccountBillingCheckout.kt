/*
 * Serializable pairing of provider and checkout URL; browserOpened defaults to false.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountBillingCheckout(
    val provider: String,
    val checkoutUrl: String,
    val browserOpened: Boolean = false,
)
