package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener

/**
 * Abstraction over the loopback OAuth callback listener.
 */
interface AccountAuthCallbackListener {
    /** Starts the listener; returns a port number. */
    fun start(): Int

    /** Suspends until a callback result is available, or returns null. */
    suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult?

    fun stop()
}
