/*
 * Binds an HttpExecutor to the coordinator's establishAccount call, giving a suspending function
 * from establish request to established account.
 */
package app.host.account

import app.host.module.auth.HttpExecutor

internal class EstablishAccountStep(private val httpExecutor: HttpExecutor) : suspend (ControlPlaneEstablishRequest) -> EstablishedAccount {
    override suspend fun invoke(request: ControlPlaneEstablishRequest): EstablishedAccount = AccountAuthCoordinator.establishAccount(httpExecutor, request)
}
