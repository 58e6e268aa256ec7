/*
 * Exposes the staff control plane allowlist's allows check as a function value.
 */
package app.host.account

internal class HostedStaffAllowsFunction(
    private val allowlist: StaffControlPlaneProxyAllowlist,
) : (AssessmentPortalProxyMethod, String) -> Boolean by allowlist::allows
