package app.host.account

import kotlinx.serialization.Serializable

/**
 * Only status is required; every other field defaults to null, so a payload carrying just the state
 * still deserializes.
 */
@Serializable
data class AccountAuthStatusResponse(
    val status: String,
    val attemptId: String? = null,
    val accountId: String? = null,
    val displayName: String? = null,
    val personalWorkspaceId: String? = null,
    val accessTokenExpiresAtUtcMs: Long? = null,
    val adoptionWarningCode: String? = null,
    val adoptionWarningMessage: String? = null,
    val error: String? = null,
    val nativePresentationVersion: Int? = null,
    val activePresentation: String? = null,
)
