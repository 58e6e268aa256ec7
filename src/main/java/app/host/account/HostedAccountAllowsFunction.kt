/*
 * Exposes the account allowlist's allows check as a function value by delegation.
 */
package app.host.account

internal class HostedAccountAllowsFunction(
    private val allowlist: HostedAccountProxyAllowlist,
) : (AssessmentPortalProxyMethod, String) -> Boolean by allowlist::allows
