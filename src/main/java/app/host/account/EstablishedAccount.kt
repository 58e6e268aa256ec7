/*
 * Records a signed-in account, its personal workspace, device, session family and token expiry as
 * a serializable record.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
internal data class EstablishedAccount(
    val accountId: String,
    val displayName: String,
    val personalWorkspaceId: String,
    val tokenExpiresAtMillis: Long,
    val deviceId: String,
    val sessionFamilyId: String
)
