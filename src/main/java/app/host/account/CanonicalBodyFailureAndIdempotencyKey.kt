/*
 * Reads and validates JSON request bodies, turns control-plane failures into error responses, and
 * reads an idempotency key header, all as ApplicationCall extensions. The body reader sends its
 * own error response on every failure and returns null, so callers must stop without responding
 * again. On success it returns the body re-encoded from the parsed tree.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.text.Charsets

/**
 * The JSON content-type check and the size limit apply only when maximumBytes is given; without it
 * any content type is read in full.
 */
internal suspend fun ApplicationCall.canonicalAssessmentPortalJsonBody(
    maximumBytes: Int? = null,
    subject: String = "Assessment portal"
): String? {
    if (maximumBytes != null && !request.contentType().match(ContentType.Application.Json)) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "$subject body must be JSON"))
        return null
    }
    val rawBody = if (maximumBytes == null) {
        receiveText()
    } else {
        // Read one byte past the limit so an oversized body can be detected.
        receiveChannel().readRemaining(maximumBytes.toLong() + 1L).readText()
    }
    // The limit counts UTF-8 bytes: with maximumBytes 10, an 11-byte read gives 11 > 10 and a 413.
    if (
        maximumBytes != null &&
        rawBody.toByteArray(Charsets.UTF_8).size > maximumBytes
    ) {
        response.status(HttpStatusCode.PayloadTooLarge)
        respond(ErrorResponse("VALIDATION_ERROR", "$subject body is too large"))
        return null
    }
    // Both exception types lead to the same 400 reply.
    val parsed = try {
        Json.parseToJsonElement(rawBody)
    } catch (_: SerializationException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "$subject body must be JSON"))
        return null
    } catch (_: IllegalArgumentException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "$subject body must be JSON"))
        return null
    }
    // Valid JSON arrays, strings or numbers are still rejected here.
    if (parsed !is JsonObject) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "$subject body must be a JSON object"))
        return null
    }
    // The default Json encoder drops the client's whitespace, so the result is compact.
    return Json.encodeToString(JsonElement.serializer(), parsed)
}

internal suspend fun ApplicationCall.respondControlPlaneFailure(
    failure: AccountAuthControlPlaneResult.Failure
) {
    // A status outside 100..599, such as 0 or 700, is sent as 503.
    val status = if (failure.status in 100..599) {
        HttpStatusCode.fromValue(failure.status)
    } else {
        HttpStatusCode.ServiceUnavailable
    }
    response.status(status)
    respond(ErrorResponse(failure.code, failure.message))
}

/**
 * A missing or blank header gives null, and so does a trimmed key longer than 200 characters, so
 * callers cannot tell an oversized key from no key.
 */
internal fun ApplicationCall.actionIdempotencyKey(): String? {
    val key = request.headers["Idempotency-Key"]?.trim()?.takeIf { it.isNotEmpty() }
    return key?.takeIf { it.length <= 200 }
}
