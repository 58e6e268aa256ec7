/*
 * Carries the endpoint, client, code, redirect and verifier values for a token exchange.
 */
package app.host.account

import app.host.module.auth.TrustedEndpoint

internal data class TokenExchangeRequest(
    val endpoint: TrustedEndpoint,
    val clientId: String,
    val code: String,
    val redirectUri: String,
    val codeVerifier: String,
)
