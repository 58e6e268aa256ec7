/*
 * Exposes the assessment portal allowlist's allows check as a function value through delegation.
 */
package app.host.account

internal class HostedAssessmentPortalAllowsFunction(
    private val allowlist: AssessmentPortalProxyAllowlist,
) : (AssessmentPortalProxyMethod, String) -> Boolean by allowlist::allows
