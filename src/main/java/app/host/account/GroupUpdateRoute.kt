/*
 * Updates one group of a tenant: it checks the tenant and group path parameters, stops when the
 * workspace header check rejects the call, reads the body as a JSON object and forwards it through
 * the coordinator. The body's keys decide between a POST to the SCIM patch path and a PUT to the
 * plain group path.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

internal class GroupUpdateRoute(
  private val coordinator: AccountAuthCoordinator
) {
  suspend operator fun invoke(context: RoutingContext): Unit = with(context) {
    val tenantId = call.parameters["id"]?.trim()
    val groupId = call.parameters["groupId"]?.trim()
    if (tenantId.isNullOrBlank() || groupId.isNullOrBlank()) {
      call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenant id and groupId are required"))
      return@with
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
      return@with
    }
    val raw = call.receiveText()
    // A blank body becomes an empty object, so it is forwarded as a PUT carrying "{}".
    val parsedObj = if (raw.isBlank()) {
      buildJsonObject { }
    } else {
      // A parse failure yields null and gets the same 400 as a JSON array or primitive.
      val parsed = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
      if (parsed !is JsonObject) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Request body must be a JSON object"))
        return@with
      }
      parsed
    }
    // Re-encoding sends the parsed object, not the caller's raw text.
    val body = Json.encodeToString(JsonObject.serializer(), parsedObj)
    // A body carrying SCIM "Operations" is sent to the SCIM patch endpoint; anything else replaces the group.
    val patchPayload = parsedObj.containsKey("Operations") || parsedObj.containsKey("operations")
    // Either capitalization counts, so {"operations":[]} also goes as a POST to the patch path.
    val method = if (patchPayload) AssessmentPortalProxyMethod.POST else AssessmentPortalProxyMethod.PUT
    val targetPath = if (patchPayload) {
      "/tenants/$tenantId/scim/v2/Groups/$groupId/patch"
    } else {
      "/tenants/$tenantId/groups/$groupId"
    }
    val idempotencyKey = actionIdempotencyKey(call)
    call.forwardHostedAccountRequest(coordinator, method, targetPath, body, idempotencyKey, true)
  }
}
