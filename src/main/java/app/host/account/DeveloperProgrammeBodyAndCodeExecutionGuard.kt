/*
 * Reads a request body as a JSON object and screens it before a handler goes on. The first
 * function returns null after it has sent a 400, and the second returns true after it has sent a
 * 403, so the caller stops in either case.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

internal suspend fun ApplicationCall.receiveDeveloperProgrammeJsonObject(): JsonObject? {
    val raw = receiveText()
    // A blank body counts as an empty object, so the later checks find no fields.
    if (raw.isBlank()) return buildJsonObject { }
    // Malformed JSON becomes null and falls into the non-object branch, so a parse error and an
    // array both get the same 400.
    val element = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
    if (element !is JsonObject) {
        respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Request body must be a JSON object"))
        return null
    }
    return element
}

internal suspend fun ApplicationCall.rejectArbitraryCodeExecutionPayload(requestObj: JsonObject): Boolean {
    val forbiddenField = EnterpriseGovernedToolExecutor.findForbiddenArbitraryCodeExecutionField(requestObj)
    // A blank name counts as no match.
    if (!forbiddenField.isNullOrBlank()) {
        // no-store keeps the refusal out of caches.
        response.header(HttpHeaders.CacheControl, "no-store")
        respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "ARBITRARY_CODE_EXECUTION_FORBIDDEN",
                message = "Third-party and enterprise agents are declarative only; forbidden execution field '$forbiddenField' is not permitted.",
            ),
        )
        return true
    }
    // Runs only when no forbidden field was found, so a body with both problems reports only the
    // field.
    val unsupportedTool = EnterpriseGovernedToolExecutor.findUnsupportedNonDeclarativeTool(requestObj)
    if (!unsupportedTool.isNullOrBlank()) {
        response.header(HttpHeaders.CacheControl, "no-store")
        respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "ARBITRARY_CODE_EXECUTION_FORBIDDEN",
                message = "Tool '$unsupportedTool' is not a declarative governed COLTER platform tool; arbitrary code execution is forbidden.",
            ),
        )
        return true
    }
    // False means nothing was sent.
    return false
}
