/*
 * Suspends until the attempt's cancelled signal completes, serving as the cancellation side of the
 * callback race.
 */
package app.host.account

internal class CancellationAwaiter(private val attempt: AccountAuthCoordinator.PendingAttempt) {
    suspend fun await() {
        attempt.cancelled.await()
    }
}
