/*
 * Binds an HttpExecutor to the coordinator's exchangeToken call, mapping a token exchange request
 * to an EntraTokenSet.
 */
package app.host.account

import app.host.module.auth.HttpExecutor

internal class TokenExchangeStep(private val httpExecutor: HttpExecutor) : suspend (TokenExchangeRequest) -> EntraTokenSet {
    override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet = AccountAuthCoordinator.exchangeToken(httpExecutor, request)
}
