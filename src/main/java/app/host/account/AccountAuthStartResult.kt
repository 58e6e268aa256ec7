package app.host.account

/** Result of trying to begin an account sign-in flow. */
sealed interface AccountAuthStartResult {
    /** An auth flow has been created. */
    data class Started(
        val authorizationUrl: String,
        val attemptId: String,
        val presentation: AccountAuthPresentation = AccountAuthPresentation.Browser,
    ) : AccountAuthStartResult

    /** Account sign-in is unavailable. */
    data object Unavailable : AccountAuthStartResult

    /** Starting the flow failed. */
    data object Failed : AccountAuthStartResult

    /** The attempt is no longer the latest one. */
    data object AttemptChanged : AccountAuthStartResult

    /** The presentation changed since the attempt began. */
    data object PresentationChanged : AccountAuthStartResult

    /** The provider changed since the attempt began. */
    data object ProviderChanged : AccountAuthStartResult

    /** The provider cannot present the requested auth method. */
    data object ProviderPresentationUnsupported : AccountAuthStartResult

    /** Another account action is active. */
    data object ActionInProgress : AccountAuthStartResult

    /** This device is already signed in. */
    data object AlreadySignedIn : AccountAuthStartResult

    /** Secure credential storage is unavailable. */
    data object SecureStorageUnavailable : AccountAuthStartResult

    /** No browser was available to open [authorizationUrl]. */
    data class BrowserUnavailable(
        val authorizationUrl: String,
        val attemptId: String,
    ) : AccountAuthStartResult
}
