package app.host.account

/**
 * Server-side record for a single assessment-portal browser context.
 *
 * Binds the hash of the browser session token to the account, the session
 * family, the device and the organisation context, together with the anchor's
 * expiry and status.
 */
data class HostedAssessmentPortalSessionAnchor(
    val principalKeyHash: String,
    val browserSessionHash: String,
    val organisationContext: String,
    val accountId: String,
    val sessionFamilyId: String,
    val deviceId: String,
    val anchorExpiresAtMillis: Long,
    val status: HostedAssessmentPortalAnchorStatus,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
