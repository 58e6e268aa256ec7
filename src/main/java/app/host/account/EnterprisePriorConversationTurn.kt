/*
 * Serializable record pairing a role string with content text.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class EnterprisePriorConversationTurn(
    val role: String,
    val content: String,
)
