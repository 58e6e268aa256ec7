/*
 * Binds an HttpExecutor to the coordinator's logoutAccountWithIdempotency call, exposing logout as
 * a suspending function that returns the HTTP response result.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult

internal class LogoutAccountStep(private val httpExecutor: HttpExecutor) : suspend (ControlPlaneLogoutRequest) -> HttpResponseResult {
    override suspend fun invoke(request: ControlPlaneLogoutRequest): HttpResponseResult = AccountAuthCoordinator.logoutAccountWithIdempotency(httpExecutor, request)
}
