/*
 * Serializable request to start account authorization, in which every field is optional and
 * defaults to null.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthStartRequest(
    val expectedAttemptId: String? = null,
    val presentation: String? = null,
    val provider: String? = null,
)
