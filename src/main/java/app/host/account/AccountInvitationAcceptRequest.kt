package app.host.account

import kotlinx.serialization.Serializable

/** Body of an invitation accept. */
@Serializable
data class AccountInvitationAcceptRequest(val rawToken: String)
