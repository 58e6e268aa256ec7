/*
 * Callback branch of the select race that passes the awaited result through unchanged, so a null
 * from the listener stays null.
 */
package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener

internal class AwaitCallbackResultStep : suspend (
    LoopbackOAuthCallbackListener.OAuthCallbackResult?,
) -> LoopbackOAuthCallbackListener.OAuthCallbackResult? {
    override suspend operator fun invoke(
        receiver: LoopbackOAuthCallbackListener.OAuthCallbackResult?,
    ): LoopbackOAuthCallbackListener.OAuthCallbackResult? = receiver
}
