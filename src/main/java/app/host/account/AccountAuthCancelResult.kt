package app.host.account

/**
 * Result of explicit cancellation for an authentication attempt.
 */
internal sealed interface AccountAuthCancelResult {
    /**
     * The current attempt was cancelled.
     */
    data object Cancelled : AccountAuthCancelResult

    /**
     * No authentication attempt was active.
     */
    data object NotActive : AccountAuthCancelResult

    /**
     * The attempt changed before it could be cancelled.
     */
    data object AttemptChanged : AccountAuthCancelResult
}
