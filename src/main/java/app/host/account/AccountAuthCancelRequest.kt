/*
 * Carries one attempt identifier, serializable through kotlinx.serialization.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthCancelRequest(
    val attemptId: String,
)
