package app.host.account

import kotlinx.serialization.Serializable

/**
 * An account invitation: its id, its expiry time in milliseconds and the
 * raw invitation token.
 */
@Serializable
data class AccountInvitation(
    val invitationId: String,
    val expiresAtMillis: Long,
    val rawToken: String,
)
