/*
 * Adapts LoopbackOAuthCallbackListener to AccountAuthCallbackListener by forwarding start, await
 * and stop to one delegate.
 */
package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener

internal class LoopbackAccountAuthCallbackListener(
    expectedStateHash: String,
) : AccountAuthCallbackListener {
    /**
     * Built once from the expected state hash, so every call reaches the same listener.
     */
    private val delegate: LoopbackOAuthCallbackListener =
        LoopbackOAuthCallbackListener(expectedStateHash)

    override fun start(): Int = delegate.start()

    override suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult = delegate.await()

    override fun stop() {
        delegate.stop()
    }
}
