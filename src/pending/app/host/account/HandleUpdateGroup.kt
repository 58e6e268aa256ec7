/*
 * Updates a group in a tenant after the same id checks as the read handler. The body's shape
 * decides the upstream route, and the call is forwarded with an idempotency key and with an admin
 * action required.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal suspend fun handleUpdateGroup(
    coordinator: AccountAuthCoordinator,
    context: RoutingContext,
) {
    val tenantId = context.call.parameters["id"]?.trim()
    val groupId = context.call.parameters["groupId"]?.trim()
    if (tenantId.isNullOrBlank() || groupId.isNullOrBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION_ERROR", "tenant id and groupId are required"))
        return
    }
    if (rejectSpoofedWorkspaceHeaders(context.call, tenantId)) return
    // A null body ends the handler here without sending any response of its own.
    val body = context.call.canonicalAssessmentPortalJsonBody() ?: return
    // Invalid JSON, or JSON that is not an object such as an array, gives null and is treated as a
    // plain update.
    val parsedObj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
    // Both key spellings count: {"operations":[...]} becomes a POST to .../patch, while
    // {"displayName":"x"} becomes a PUT.
    val isScimPatch = parsedObj != null &&
        (parsedObj.containsKey("Operations") || parsedObj.containsKey("operations"))
    // Bodies carrying SCIM patch operations go to POST /scim/v2/Groups/{id}/patch; others to PUT /groups/{id}.
    val targetMethod = if (isScimPatch) AssessmentPortalProxyMethod.POST else AssessmentPortalProxyMethod.PUT
    val targetPath = if (isScimPatch) {
        "/tenants/$tenantId/scim/v2/Groups/$groupId/patch"
    } else {
        "/tenants/$tenantId/groups/$groupId"
    }
    // The forwarded body is the same canonical string on either route.
    context.call.forwardHostedAccountRequest(
        coordinator,
        targetMethod,
        targetPath,
        body = body,
        idempotencyKey = actionIdempotencyKey(context.call),
        requireAdminAction = true,
    )
}
