/*
 * Forwards the incoming call as a GET to the control plane's account registration path through the
 * coordinator.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.accountRegistrationRoute(coordinator: AccountAuthCoordinator) {
    forwardHostedAccountRequest(
        call = call,
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/account/registration",
    )
}
