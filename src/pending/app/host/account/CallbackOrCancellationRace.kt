package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

private class CallbackOrCancellationRace(
    private val remainingMillis: Long,
    private val attempt: AccountAuthCoordinator.PendingAttempt,
) {
    // Waits for the callback or the cancellation within the remaining time; both waiters are cancelled afterwards.
    suspend fun CoroutineScope.race(): LoopbackOAuthCallbackListener.OAuthCallbackResult? {
        val callbackDeferred = async { awaitCallbackResult(attempt) }
        val cancellationDeferred = async { CancellationAwaiter(attempt).await() }
        val callbackResult = try {
            // A null result means the remaining time ran out before either waiter finished.
            withTimeoutOrNull(remainingMillis) { awaitFirstResult(callbackDeferred, cancellationDeferred) }
        } catch (error: Throwable) {
            // Cancel both waiters on any failure, including outer cancellation, so neither
            // outlives the race.
            callbackDeferred.cancel()
            cancellationDeferred.cancel()
            throw error
        }
        callbackDeferred.cancel()
        cancellationDeferred.cancel()
        return callbackResult
    }
}
