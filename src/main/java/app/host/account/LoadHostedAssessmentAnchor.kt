/*
 * Looks up the stored session anchor by principal key hash, browser session hash and organisation
 * context, returning the repository's result unchanged, including null.
 */
package app.host.account

internal suspend fun loadHostedAssessmentAnchor(
    repository: HostedAssessmentPortalSessionAnchorRepository,
    principalKeyHash: String,
    browserSessionHash: String,
    organisationContext: String,
): HostedAssessmentPortalSessionAnchor? = repository.anchor(
    principalKeyHash,
    browserSessionHash,
    organisationContext,
)
