/*
 * Serializable payload pairing a new display name with the caller's expected version.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFounderHqDisplayNameRequest(
    val expectedVersion: Long,
    val displayName: String,
)
