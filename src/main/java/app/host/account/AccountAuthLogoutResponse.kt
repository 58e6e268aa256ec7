/*
 * Serializable logout reply whose status falls back to "signed_out" when absent.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthLogoutResponse(
    val status: String = "signed_out",
)
