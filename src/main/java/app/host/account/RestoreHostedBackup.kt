/*
 * Restores a hosted backup: it checks the trimmed tenant and backup path parameters, stops if
 * rejectSpoofedWorkspaceHeaders returns true, and normalizes the request body. It then POSTs that
 * body to the backup's restore path through forwardHostedAccountRequest with the action
 * idempotency key. Each input failure answers 400 with VALIDATION_ERROR.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal suspend fun RoutingContext.restoreHostedBackup(coordinator: AccountAuthCoordinator) {
    val tenantId = call.parameters["id"]?.trim().takeIf { !it.isNullOrBlank() }
    val backupId = call.parameters["backupId"]?.trim().takeIf { !it.isNullOrBlank() }
    if (tenantId == null || backupId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                "VALIDATION_ERROR",
                "tenant id and backupId are required",
            ),
        )
        return
    }
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) {
        return
    }
    val rawBody = call.receiveText()
    // A blank body is forwarded as an empty JSON object; anything else must parse as a JSON object.
    val body = when {
        rawBody.isBlank() -> "{}"
        else -> runCatching { Json.parseToJsonElement(rawBody) }
            .getOrNull()
            ?.takeIf { it is JsonObject }
            ?.let { Json.encodeToString(JsonElement.serializer(), it) }
            ?: run {
                // Reached when parsing throws or yields a non-object, e.g. "[1]" parses but fails
                // the JsonObject check.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(
                    ErrorResponse(
                        "VALIDATION_ERROR",
                        "Request body must be a JSON object",
                    ),
                )
                // Because run is inline, this return leaves restoreHostedBackup itself, so nothing
                // is forwarded.
                return
            }
    }
    // The forwarded body is re-encoded from the parsed tree, not the client's original text.
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        "/tenants/$tenantId/hosting/backups/$backupId/restore",
        body,
        call.actionIdempotencyKey(),
    )
}
