/*
 * Handles a POST that starts sales for one package: it validates the packageId path parameter,
 * runs the AI payout-decision check around body parsing, clears the coordinator's workspace
 * context state and forwards the canonical body to a package-specific activate-sales path.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal class PackageActivateSalesPostRoute(
    private val coordinator: AccountAuthCoordinator,
) {
    suspend operator fun invoke(context: RoutingContext): Unit = context.run post@{
        // A missing parameter becomes an empty string, so absent and whitespace-only ids both
        // reach the 400 below; for example " " trims to "".
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(
                    "VALIDATION_ERROR",
                    "packageId is required",
                ),
            )
            return@post
        }
        // Checked once before reading the body and again with the parsed JSON object.
        if (rejectAiPayoutDecision(call, null)) return@post
        val body = canonicalAssessmentPortalJsonBody(call) ?: return@post
        val parsedObj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        if (rejectAiPayoutDecision(call, parsedObj)) return@post
        // Cleared only after every check has passed, so rejected requests leave this state
        // untouched.
        coordinator.invalidateWorkspaceContextState()
        forwardAssessmentPortalRequest(
            call,
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/hq/marketplace-commerce/packages/$packageId/activate-sales",
            true,
            body,
        )
    }
}
