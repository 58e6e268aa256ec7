/*
 * Exposes the report renderer internal allowlist's allows check as a function value.
 */
package app.host.account

private class HostedAssessmentReportRendererAllowsFunction(
    private val allowlist: AssessmentReportRendererInternalAllowlist,
) : (AssessmentPortalProxyMethod, String) -> Boolean by allowlist::allows
