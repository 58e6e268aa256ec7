/*
 * Serializable chat message pairing a role string with its content text.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseQwenChatMessage(
    val role: String,
    val content: String,
)
