package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * Forwards a GET to the assessment portal's developer-programme submissions endpoint.
 */
internal suspend fun RoutingContext.assessmentPortalSubmissionsRoute(coordinator: AccountAuthCoordinator) {
    // The portal path is fixed and no path parameter is read, so only the caller's query, headers
    // and credentials can vary what is forwarded.
    forwardAssessmentPortalRequest(
        call = call,
        coordinator = coordinator,
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/hq/developer-programme/submissions"
    )
}
