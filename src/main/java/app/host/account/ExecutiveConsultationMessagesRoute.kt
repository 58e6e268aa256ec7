/*
 * Returns a tenant's consultation thread with one executive. It normalizes the path ids, screens
 * workspace headers, clamps the page size and may resolve a hosted-account caller before asking
 * the coordinator for messages and relaying the result or failure.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.Locale

/**
 * Tenant workspace executive consultation thread.
 */
suspend fun RoutingContext.executiveConsultationMessagesRoute(coordinator: AccountAuthCoordinator) {
    val tenantIdRaw = call.parameters["id"]
    val executiveIdRaw = call.parameters["executiveId"]
    val tenantId = tenantIdRaw?.trim()
    // The executive id is lowercased with the root locale, so matching does not depend on the
    // server locale; the tenant id keeps its case.
    val executiveId = executiveIdRaw?.trim()?.lowercase(Locale.ROOT)
    // The blank check rejects both missing parameters and parameters that were only whitespace.
    if (tenantId.isNullOrBlank() || executiveId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                "VALIDATION_ERROR",
                "tenant id and executive id are required",
            ),
        )
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    // A missing or non-numeric limit becomes 200, then it is clamped: 0 becomes 1 and 900 becomes
    // 500.
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
    // Without a hosted account bearer the request goes on with no caller.
    val caller =
        if (usesHostedAccountBearer(call, coordinator)) {
            // A null caller ends the handler here, and nothing is sent from this line.
            resolveHostedAccountCaller(call) ?: return
        } else {
            null
        }
    // The header is set before the coordinator call, so it is already on the response whichever
    // branch answers.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    val authorization = call.request.headers[HttpHeaders.Authorization]?.trim()
    when (
        val outcome =
            coordinator.listExecutivePortalMessages(
                tenantId = tenantId,
                executiveId = executiveId,
                caller = caller,
                authorization = authorization,
                limit = limit,
            )
    ) {
        is AccountAuthControlPlaneResult.Success -> call.respond(outcome.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, outcome)
    }
}
