/*
 * Sends a GET for the person foundation to the control plane through the coordinator, unless the
 * workspace-header check ends the call first.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * Hosted-account route that forwards the person-foundation lookup.
 */
internal suspend fun RoutingContext.PersonFoundationRoute(
    coordinator: AccountAuthCoordinator,
) {
    if (call.rejectSpoofedWorkspaceHeaders()) return
    call.forwardHostedAccountRequest(
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/account/person-foundation",
    )
}
