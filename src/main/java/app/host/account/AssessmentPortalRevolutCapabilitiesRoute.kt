package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * Forwards a GET to the assessment portal's marketplace-commerce Revolut capabilities endpoint.
 */
internal suspend fun RoutingContext.assessmentPortalRevolutCapabilitiesRoute(
    coordinator: AccountAuthCoordinator
) {
    // A read-only GET to a fixed portal path; unlike the action routes, the cached workspace
    // context stays untouched.
    forwardAssessmentPortalRequest(
        call = call,
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/hq/marketplace-commerce/revolut-capabilities"
    )
}
