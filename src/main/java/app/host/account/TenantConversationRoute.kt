/*
 * Handles a request for one conversation: both path ids must be non-blank, two rejection checks
 * run in order, and the call is forwarded as a GET to the control plane with an optional surface
 * filter.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.Locale

suspend fun RoutingContext.tenantConversationRoute(coordinator: AccountAuthCoordinator) {
    val tenantId = call.parameters["id"]?.trim()
    val conversationId = call.parameters["conversationId"]?.trim()
    // A missing or blank id gets a 400 with VALIDATION_ERROR, and nothing is forwarded.
    if (tenantId.isNullOrBlank() || conversationId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenant id and conversationId are required"))
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    if (rejectPrivateConversationBypassAttempt(call, coordinator)) return
    val surface = call.request.queryParameters["surface"]
        ?.trim()
        ?.uppercase(Locale.ROOT)
        ?.takeIf { it in setOf("DESKTOP", "MOBILE", "WEB") }
    val querySuffix = surface?.let { "?surface=$it" }.orEmpty()
    // The trimmed ids are inserted as they are: tenant t1, conversation c9 and surface mobile give
    // /tenants/t1/conversations/c9?surface=MOBILE.
    val path = "/tenants/$tenantId/conversations/$conversationId$querySuffix"
    forwardHostedAccountRequest(call, coordinator, AssessmentPortalProxyMethod.GET, path)
}
