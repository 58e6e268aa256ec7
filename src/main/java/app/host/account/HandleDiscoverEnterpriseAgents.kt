/*
 * Handles a tenant-scoped discovery route. It checks the path id and rejects spoofed workspace
 * headers, then builds a URL-encoded query and forwards it as a GET through the coordinator. A
 * missing or blank id ends the call with a 400 before anything is forwarded.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Forwards an enterprise-agent discovery request for the tenant, passing on the
 * surface (defaulting to "WEB") and the optional location code.
 */
suspend fun RoutingContext.handleDiscoverEnterpriseAgents(coordinator: AccountAuthCoordinator) {
    val tenantId = call.parameters["id"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id is required"))
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
        return
    }
    // A missing or blank surface falls back to WEB. A blank locationCode becomes null, so that
    // parameter is left out of the path.
    val surface = call.request.queryParameters["surface"]?.trim()?.ifEmpty { null } ?: "WEB"
    val locationCode = call.request.queryParameters["locationCode"]?.trim()?.ifEmpty { null }
    val path = buildString {
        append("/tenants/$tenantId/enterprise-agents/discover")
        append("?surface=")
        // URLEncoder encodes a space as a plus sign, so "MOBILE APP" becomes "MOBILE+APP".
        append(URLEncoder.encode(surface, StandardCharsets.UTF_8))
        if (locationCode != null) {
            append("&locationCode=")
            append(URLEncoder.encode(locationCode, StandardCharsets.UTF_8))
        }
    }
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.GET,
        path,
    )
}
