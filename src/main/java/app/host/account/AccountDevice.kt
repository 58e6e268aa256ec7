/*
 * Serializable record of one device registered to the account; lastSeen and revokedAt are nullable
 * timestamps.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountDevice(
    val deviceId: String,
    val friendlyName: String,
    val platform: String,
    val appVersion: String,
    val registeredAt: Long,
    val lastSeen: Long?,
    val status: String,
    val revokedAt: Long?,
    val isCurrent: Boolean,
)
