/*
 * Serves a verify-connection request for one knowledge source of a tenant. It checks the route
 * ids, screens workspace headers and reads the body as a JSON object. It then builds an internal
 * sub-path and passes everything, with the coordinator, to
 * handleEnterpriseKnowledgeSourceVerifyRoute; a failed id or body check answers 400 and returns
 * early.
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

internal class AccountAuthVerifyHandler(
    private val coordinator: AccountAuthCoordinator,
    private val verifyPath: String
) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // Both ids are trimmed, so a whitespace-only value fails the blank check and gets a 400.
        val tenantId = call.parameters["id"]?.trim()
        val sourceId = call.parameters["sourceId"]?.trim()
        if (tenantId.isNullOrBlank() || sourceId.isNullOrBlank()) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "VALIDATION_ERROR", message = "tenant id and sourceId are required")
            )
            return
        }
        // This check comes before the body is read, so a true result ends handling without
        // consuming it.
        if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
        val requestBody = call.receiveText()
        // Parse errors become null instead of throwing, which sends them to the 400 branch below.
        val bodyElement = requestBody.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching { Json.parseToJsonElement(raw) }.getOrNull()
        }
        // A blank body counts as an empty object; unparsable or non-object JSON is rejected.
        val bodyObject = when {
            requestBody.isBlank() -> buildJsonObject { }
            bodyElement is JsonObject -> bodyElement
            else -> {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ErrorResponse(code = "VALIDATION_ERROR", message = "Request body must be a JSON object")
                )
                return
            }
        }
        // With verifyPath "knowledge/x", tenant "t1" and source "s9", the path is
        // "/tenants/t1/knowledge/sources/s9/verify-connection". Any other verifyPath uses the
        // "knowledge-sources" form.
        val internalPath = if (verifyPath.startsWith("knowledge/")) {
            "/tenants/$tenantId/knowledge/sources/$sourceId/verify-connection"
        } else {
            "/tenants/$tenantId/knowledge-sources/$sourceId/verify-connection"
        }
        handleEnterpriseKnowledgeSourceVerifyRoute(
            call = call,
            coordinator = coordinator,
            tenantId = tenantId,
            sourceId = sourceId,
            parsedRequestObj = bodyObject,
            cpSubPath = internalPath
        )
    }
}
