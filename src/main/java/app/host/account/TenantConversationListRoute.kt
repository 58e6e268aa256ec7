/*
 * Handles a tenant's conversation-list request: it requires a non-blank tenant id, runs two
 * rejection checks, then forwards the call as a GET to the control plane with an optional surface
 * filter.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.Locale

suspend fun RoutingContext.tenantConversationListRoute(coordinator: AccountAuthCoordinator) {
    val tenantId = call.parameters["id"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenant id is required"))
        return
    }
    // A true result from either check ends the handler before anything is forwarded.
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    if (rejectPrivateConversationBypassAttempt(call, coordinator)) return
    // Matching ignores case and spaces, so " web " becomes WEB; any other value becomes null and
    // the filter is dropped without an error.
    val surface = call.request.queryParameters["surface"]
        ?.trim()
        ?.uppercase(Locale.ROOT)
        ?.takeIf { it in setOf("DESKTOP", "MOBILE", "WEB") }
    val querySuffix = surface?.let { "?surface=$it" }.orEmpty()
    val path = "/tenants/$tenantId/conversations$querySuffix"
    forwardHostedAccountRequest(call, coordinator, AssessmentPortalProxyMethod.GET, path)
}
