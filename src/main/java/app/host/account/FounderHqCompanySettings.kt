/*
 * Describes one tenant's company naming and version; the legal name may be null.
 */
package app.host.account

data class FounderHqCompanySettings(
    val tenantId: String,
    val legalName: String?,
    val displayName: String,
    val version: Long
)
