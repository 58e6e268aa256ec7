package app.host.account

/** State exposed by account sign-in surfaces; never includes stored secrets. */
sealed interface AccountAuthStatus {
    /**
     * Signed out; reasonCode is null when no reason is recorded.
     */
    data class SignedOut(val reasonCode: String? = null) : AccountAuthStatus

    /**
     * Sign-in in progress for the attempt identified by attemptId.
     */
    data class Authenticating(val attemptId: String) : AccountAuthStatus

    /**
     * Signed in with the token expiry in epoch milliseconds.
     */
    data class SignedIn(
        val accountId: String,
        val displayName: String,
        val personalWorkspaceId: String,
        val tokenExpiresAtMillis: Long,
        val adoptionWarning: AccountAdoptionWarning? = null,
    ) : AccountAuthStatus
}
