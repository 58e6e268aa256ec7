/*
 * Guards for request handlers: each ApplicationCall extension checks a parsed JSON body (the
 * payout guard also checks request headers). When it finds a forbidden signal, it sends an
 * ErrorResponse and returns true; false means nothing was sent and the caller may go on. The
 * caller must stop handling after true so it does not respond a second time. Both body checks walk
 * the JSON tree recursively through nested objects and arrays, so a flag at any depth counts.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.util.Locale

// Responds 422 and returns true when the offer body asks for unlimited inference anywhere.
internal suspend fun ApplicationCall.rejectUnlimitedInferenceCommercialOffer(parsedObj: JsonObject) : Boolean {
    val bodyHasUnlimitedInference = containsUnlimitedInferenceFlag(parsedObj)
    if (!bodyHasUnlimitedInference) {
        return false
    }
    respond(
        HttpStatusCode.UnprocessableEntity,
        ErrorResponse(
            "UNLIMITED_INFERENCE_NOT_PERMITTED",
            "Marketplace agent commercial offers cannot include unlimited AI inference; bounded usage allowances are mandatory.",
        ),
    )
    return true
}

/**
 * Checks the two keys on the current object first, then recurses into every member value. Example:
 * {"plan":{"tiers":[{"unlimitedInferenceAllowed":" TRUE "}]}} goes object, plan, tiers array,
 * inner object, where the trimmed, case-insensitive content matches.
 */
private fun containsUnlimitedInferenceFlag(element: JsonElement) : Boolean =
    when (element) {
        is kotlinx.serialization.json.JsonObject -> {
            val directMatch =
                listOf("unlimitedInferenceIncluded", "unlimitedInferenceAllowed").any { key ->
                    val obj: kotlinx.serialization.json.JsonObject = element
                    val prim: kotlinx.serialization.json.JsonPrimitive? =
                        obj[key] as? kotlinx.serialization.json.JsonPrimitive
                    val js: kotlinx.serialization.json.JsonPrimitive? = prim
                    // booleanOrNull accepts only exact true/false content; the trimmed,
                    // case-insensitive comparison below also catches variants like " True ". A
                    // JsonNull or non-primitive value gives no match here.
                    val flagVal: Boolean? = js?.booleanOrNull
                    val isTrueFlag = flagVal == true
                    val contentRaw: String? = js?.contentOrNull
                    val trimmed: String? = contentRaw?.trim()
                    val contentTrue = trimmed?.equals("true", ignoreCase = true) == true
                    isTrueFlag || contentTrue
                }
            if (directMatch) {
                true
            } else {
                // A flag key holding an object or array is still searched through this recursion.
                element.values.any { child -> containsUnlimitedInferenceFlag(child) }
            }
        }
        is kotlinx.serialization.json.JsonArray ->
            element.any { child -> containsUnlimitedInferenceFlag(child) }
        else -> false
    }

// Responds 403 and returns true when the headers or the body mark the payout decision as made by an AI actor.
internal suspend fun ApplicationCall.rejectAiPayoutDecision(parsedObj: JsonObject?) : Boolean {
    // Headers may repeat, and each value is split on commas, so "HUMAN, ai_reviewer" yields a
    // second segment that uppercases to AI_REVIEWER and matches the AI_ prefix.
    val headerActorForbidden = listOf(
        "X-Colter-Actor-Kind",
        "X-Actor-Kind",
        "X-Colter-Actor-Type",
        "X-Actor-Type",
    ).any { headerName ->
        request.headers.getAll(headerName)
            .orEmpty()
            .flatMap { raw -> raw.split(',') }
            .any { segment -> isForbiddenAiPayoutActorValue(segment) }
    }
    val headerAiDecision = listOf(
        "X-Colter-Ai-Generated-Decision",
        "X-Ai-Generated-Decision",
    ).any { headerName ->
        request.headers.getAll(headerName)
            .orEmpty()
            .flatMap { raw -> raw.split(',') }
            .any { segment ->
                val s: String = segment
                val trimmed: String = s.trim()
                val normalized = trimmed.lowercase(Locale.ROOT)
                // Only true, 1 or yes count after trimming and lowercasing, so "Yes" matches but
                // "on" or "y" do not.
                setOf("true", "1", "yes").contains(normalized)
            }
    }
    // A null body skips the body check, so headers alone decide.
    val bodyForbidden = parsedObj?.let { obj -> containsForbiddenAiPayoutSignal(obj) } ?: false
    // Any one of the three signals is enough to reject.
    if (!(headerActorForbidden || headerAiDecision || bodyForbidden)) {
        return false
    }
    respond(
        HttpStatusCode.Forbidden,
        ErrorResponse(
            "AI_PAYOUT_DECISION_FORBIDDEN",
            "Autonomous AI agents are strictly forbidden from requesting, approving, or executing marketplace payouts or financial disbursements.",
        ),
    )
    return true
}

/**
 * Null, empty or all-whitespace input gives false; otherwise the uppercased value must be in
 * FORBIDDEN_AI_PAYOUT_ACTOR_KINDS or start with AI_.
 */
private fun isForbiddenAiPayoutActorValue(raw: String?) : Boolean {
    val normalized = raw?.trim()?.uppercase(Locale.ROOT).orEmpty()
    return normalized.isNotEmpty() &&
        (FORBIDDEN_AI_PAYOUT_ACTOR_KINDS.contains(normalized) || normalized.startsWith("AI_"))
}

private fun containsForbiddenAiPayoutSignal(element: JsonElement) : Boolean =
    when (element) {
        is kotlinx.serialization.json.JsonObject -> {
            // Actor keys compare content text, so a number or boolean is checked as its string
            // form; JsonNull has no content and is skipped.
            val actorMatch = PAYOUT_ACTOR_JSON_KEYS.any { key ->
                val obj: kotlinx.serialization.json.JsonObject = element
                val prim: kotlinx.serialization.json.JsonPrimitive? =
                    obj[key] as? kotlinx.serialization.json.JsonPrimitive
                val jp: kotlinx.serialization.json.JsonPrimitive? = prim
                val contentRaw: String? = jp?.contentOrNull
                isForbiddenAiPayoutActorValue(contentRaw)
            }
            val flagMatch = PAYOUT_AI_FLAG_JSON_KEYS.any { key ->
                val obj: kotlinx.serialization.json.JsonObject = element
                val prim: kotlinx.serialization.json.JsonPrimitive? =
                    obj[key] as? kotlinx.serialization.json.JsonPrimitive
                val jp: kotlinx.serialization.json.JsonPrimitive? = prim
                val flagVal: Boolean? = jp?.booleanOrNull
                if (flagVal == true) {
                    true
                } else {
                    val contentRaw: String? = jp?.contentOrNull
                    val trimmed: String? = contentRaw?.trim()
                    val normalized: String? = trimmed?.lowercase(Locale.ROOT)
                    // Unlike the offer check, these flag keys also accept ai_agent as a value, and
                    // case is ignored.
                    normalized != null &&
                        setOf("true", "1", "yes", "ai_agent").contains(normalized)
                }
            }
            if (actorMatch || flagMatch) {
                true
            } else {
                // Recurses only when this object's own keys found nothing.
                element.values.any { child -> containsForbiddenAiPayoutSignal(child) }
            }
        }
        is kotlinx.serialization.json.JsonArray ->
            element.any { child -> containsForbiddenAiPayoutSignal(child) }
        else -> false
    }
