/*
 * Holds one account billing product as an immutable serializable record of its price, proposed
 * price, checkout flags, statuses and subscription state.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Under kotlinx serialization, the eight properties without defaults, from productKey to
 * priceVersion, must be present when decoding, and the nullable ones among them may be null; every
 * other property takes its declared default when absent, such as the status strings.
 */
@Serializable
internal data class AccountBillingProduct(
    val productKey: String,
    val displayName: String,
    val kind: String,
    val executivePackages: List<String>,
    val capabilityKeys: List<String> = emptyList(),
    val includedCapabilityKeys: List<String> = emptyList(),
    val priceAmountMinor: Long?,
    val currency: String?,
    val interval: String?,
    val priceVersion: Int?,
    val priceSource: String? = null,
    val priceEffectiveToMillis: Long? = null,
    val checkoutAvailable: Boolean = false,
    val voucherCheckoutAvailable: Boolean = false,
    val commercialStatus: String = "PROPOSED_PRICE",
    val operationalStatus: String = "OPERATIONAL",
    val entitlementType: String = "EXECUTIVE_SUBSCRIPTION",
    val proposedPriceAmountMinor: Long? = null,
    val proposedPriceCurrency: String? = null,
    val proposedPriceInterval: String? = null,
    val taxMode: String = "external",
    val founderPreviewAvailable: Boolean = false,
    val subscriptionStatus: String? = null,
    val subscriptionCurrentPeriodEndMillis: Long? = null,
    val subscriptionCancellationScheduled: Boolean? = null,
)
