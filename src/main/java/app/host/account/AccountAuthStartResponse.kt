/*
 * Serializable reply to an authorization start, in which authorizationUrl and attemptId are
 * required and presentation may be omitted.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthStartResponse(
    val authorizationUrl: String,
    val attemptId: String,
    val presentation: String? = null,
)
