/*
 * Result of a tenant check: an allowed tenant id, or a denial with its reason.
 */
package app.host.security

sealed class TenantResolution {
    data class Allowed(val tenantId: String) : TenantResolution()
    data class Denied(val reason: String) : TenantResolution()

    val isAllowed: Boolean get() = this is Allowed
}
