package app.host.account

import io.ktor.server.routing.RoutingContext

/**
 * Public assessment-respondent route: forwards the respondent's answers to
 * /assessment-respondent/responses.
 */
suspend fun RoutingContext.forwardAssessmentRespondentResponses(coordinator: AccountAuthCoordinator) {
    // The path is fixed, so the respondent cannot choose which upstream endpoint receives the
    // forwarded request.
    forwardAssessmentRespondentRequest(call, coordinator, "/assessment-respondent/responses")
}
