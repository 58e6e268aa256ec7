/*
 * Links a local tenant id to an account and a cloud tenant.
 */
package app.host.account

data class LocalTenantMap(
    val localTenantId: String,
    val accountId: String,
    val cloudTenantId: String,
    val mappedAt: String,
)
