package app.host.account

import kotlinx.serialization.Serializable

/**
 * Response shape of a successful authentication cancel request.
 */
@Serializable
internal data class AccountAuthCancelResponse(
    val status: String,
)
