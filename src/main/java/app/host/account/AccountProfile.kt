/*
 * Serializable account record holding an identifier, display name, status string and
 * email-verification flag.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountProfile(
    val accountId: String,
    val displayName: String,
    val status: String,
    val emailVerified: Boolean,
)
