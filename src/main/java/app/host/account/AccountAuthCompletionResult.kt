package app.host.account

/**
 * Result of completing an authentication attempt.
 */
internal sealed interface AccountAuthCompletionResult {
    /**
     * Sign-in finished with an established account, optionally with an adoption warning.
     */
    data class SignedIn(
        val account: EstablishedAccount,
        val adoptionWarning: AccountAdoptionWarning? = null,
    ) : AccountAuthCompletionResult

    /**
     * The attempt was denied, with the reason code.
     */
    data class Denied(val code: String) : AccountAuthCompletionResult
}
