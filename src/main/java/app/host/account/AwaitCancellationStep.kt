/*
 * Cancellation branch of the select race that turns the Unit signal into a null callback result.
 */
package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener

internal class AwaitCancellationStep : suspend (Unit) -> LoopbackOAuthCallbackListener.OAuthCallbackResult? {
    override suspend operator fun invoke(receiver: Unit): LoopbackOAuthCallbackListener.OAuthCallbackResult? = null
}
