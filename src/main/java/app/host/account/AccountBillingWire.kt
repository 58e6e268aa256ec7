/*
 * Checks that a billing HTTP response is declared as JSON, passes the body to the shared contract
 * decoder with the expected tenant id, and maps the resulting DTO into the host's
 * AccountBillingState.
 */
package app.host.account

import app.shared.contracts.http.AccountBillingSubscriptionStateContract
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import io.ktor.http.ContentType

/**
 * Requires an application/json Content-Type on the billing response, then decodes the body
 * through the shared billing contract against the expected tenant id.
 */
internal fun decodeCanonicalBillingSubscription(
    body: String,
    contentType: String?,
    expectedTenantId: String,
): AccountBillingSubscriptionStateDto {
    // A missing header is rejected before parsing, so a response without Content-Type never
    // reaches the decoder.
    require(contentType != null) { "billing response Content-Type is required" }
    val parsedContentType = ContentType.parse(contentType)
    // Only type and subtype are compared, case-insensitively, so parameters are ignored:
    // "Application/JSON; charset=utf-8" passes, while "text/json" fails.
    require(
        parsedContentType.contentType.equals(ContentType.Application.Json.contentType, ignoreCase = true) &&
            parsedContentType.contentSubtype.equals(ContentType.Application.Json.contentSubtype, ignoreCase = true),
    ) { "billing response Content-Type must be application/json" }
    return AccountBillingSubscriptionStateContract.decode(
        body = body,
        expectedTenantId = expectedTenantId,
    )
}

/**
 * Enum fields become their names and stay null when absent; every other field is copied across
 * unchanged.
 */
internal fun AccountBillingSubscriptionStateDto.toAccountBillingState(): AccountBillingState =
    AccountBillingState(
        tenantId = tenantId,
        billingConfigured = billingConfigured,
        checkoutConfigured = checkoutConfigured,
        environment = environment?.name,
        provider = provider?.name,
        planKey = planKey,
        status = status?.name,
        currentPeriodEndMillis = currentPeriodEndMillis,
        paddleCustomerLinked = paddleCustomerLinked,
        cancellationScheduled = cancellationScheduled,
        portalAvailable = portalAvailable,
    )
