/*
 * Answers staff health checks. Callers without a human principal get a 401 with an error body, and
 * all others are forwarded as a GET to the guardians health path.
 */
package app.host.account

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class StaffHealthRoute(private val coordinator: AccountAuthCoordinator) {
    suspend operator fun invoke(context: RoutingContext) {
        val principal = context.call.securityPrincipal()
        // A missing principal and a principal with no human part both fail this check.
        if (principal?.human == null) {
            context.call.response.status(HttpStatusCode.Unauthorized)
            context.call.respond(ErrorResponse("UNAUTHENTICATED", "Staff authentication required"))
            // Returning here keeps the request from also being forwarded after the 401 reply.
            return
        }
        context.call.forwardStaffControlPlaneRequest(
            coordinator,
            AssessmentPortalProxyMethod.GET,
            "/founder-hq/guardians/health"
        )
    }
}
