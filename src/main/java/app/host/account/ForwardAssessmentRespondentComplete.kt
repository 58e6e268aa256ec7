package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * Public assessment-respondent route: forwards the completion of a respondent session to
 * /assessment-respondent/complete.
 */
suspend fun RoutingContext.forwardAssessmentRespondentComplete(coordinator: AccountAuthCoordinator) {
    // Completion shares the respondent forwarder with responses and differs from it only in the
    // fixed upstream path.
    forwardAssessmentRespondentRequest(call, coordinator, "/assessment-respondent/complete")
}
