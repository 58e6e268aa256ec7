/*
 * Verifies an agent reference scenario for a tenant by checking the route parameters and workspace
 * headers, normalizing the request body to a JSON object, and forwarding it as a POST to the
 * hosted account service through the coordinator. Checks run in order: route shape first, then
 * headers, then body, so the body is read only after the first two pass.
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

internal suspend fun RoutingContext.handleAgentScenarioVerify(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.parameters["id"]?.trim()
    val scenarioSlug = call.parameters["scenarioSlug"]?.trim()

    // Both missing parameters and badly shaped slugs get the same 404, e.g.
    // "abc-reference-scenario" passes while "abc" does not.
    if (tenantId.isNullOrBlank() ||
        scenarioSlug.isNullOrBlank() ||
        !scenarioSlug.endsWith("-reference-scenario")
    ) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(
            ErrorResponse(
                code = "NOT_FOUND",
                message = "Unknown agent scenario verification route",
            ),
        )
        return
    }

    // The part before the suffix must be a non-empty alphanumeric name.
    val prefix = scenarioSlug.removeSuffix("-reference-scenario")
    if (prefix.isEmpty() || !prefix.all { it.isLetterOrDigit() }) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(
            ErrorResponse(
                code = "NOT_FOUND",
                message = "Unknown agent scenario verification route",
            ),
        )
        return
    }

    // A true result ends handling here, before the body is read.
    if (rejectSpoofedWorkspaceHeaders(call = call, expectedTenantId = tenantId)) {
        return
    }

    // An empty body is treated as an empty JSON object; anything else must parse as an object.
    val raw = call.receiveText()
    val encodedRequest: JsonObject = if (raw.isBlank()) {
        buildJsonObject { }
    } else {
        // Malformed JSON becomes null, so it gets the same 400 as valid non-object JSON such as an
        // array.
        val parsed = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
        if (parsed !is JsonObject) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    code = "VALIDATION_ERROR",
                    message = "Request body must be a JSON object",
                ),
            )
            return
        }
        parsed
    }
    // Re-encoding sends compact JSON, so a blank body is forwarded as "{}".
    val body = Json.encodeToString(JsonObject.serializer(), encodedRequest)
    val method = AssessmentPortalProxyMethod.POST
    // Uses the trimmed parameters, and the slug keeps its suffix.
    val path = "/tenants/$tenantId/agents/$scenarioSlug/verify"
    val idempotencyKey = actionIdempotencyKey(call)

    call.forwardHostedAccountRequest(
        coordinator,
        method,
        path,
        body,
        idempotencyKey,
    )
}
