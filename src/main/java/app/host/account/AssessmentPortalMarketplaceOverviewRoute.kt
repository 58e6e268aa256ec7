package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * Forwards a GET to the assessment portal's marketplace-commerce overview endpoint.
 */
internal suspend fun RoutingContext.assessmentPortalMarketplaceOverviewRoute(
    coordinator: AccountAuthCoordinator
) {
    // A GET with no path parameters and no cache invalidation, so it cannot alter workspace
    // context here.
    forwardAssessmentPortalRequest(
        call = call,
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/hq/marketplace-commerce/overview"
    )
}
