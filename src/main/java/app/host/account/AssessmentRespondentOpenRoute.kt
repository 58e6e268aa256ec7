package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * Forwards the request to the assessment respondent `/assessment-respondent/open` endpoint.
 */
internal suspend fun RoutingContext.assessmentRespondentOpenRoute(coordinator: AccountAuthCoordinator) {
    // This goes through the respondent forwarder rather than the portal forwarder, with a fixed
    // path.
    forwardAssessmentRespondentRequest(call, coordinator, "/assessment-respondent/open")
}
