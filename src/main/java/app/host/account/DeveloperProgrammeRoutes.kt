/*
 * Exposes the developer programme's HTTP routes as a thin gateway to the hosted account service.
 * Each handler checks its path ids, runs a fixed chain of rejection checks on headers, parameters
 * and the JSON body, then passes the call to forwardHostedAccountRequest with an upstream path
 * under /developer-programme. A check that returns true ends the handler at once, so only calls
 * that pass every check reach the hosted service. Writes send the parsed JsonObject, encoded
 * again, with the call's action idempotency key, while reads forward with no body. The test,
 * publish, retire and commercial-offer actions add steps that clear workspace context state on the
 * coordinator or divert to the enterprise runtime pipeline.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Registers the developer programme account, template, package, commercial-offer, earnings,
// payout and support-escalation routes on a route, and forwards each validated
// request to the hosted account service.
internal fun Route.developerProgrammeRoutesAtRoot(
    coordinator: AccountAuthCoordinator,
) {
    get("account") {
        // Every handler in this function passes null as expectedTenantId, including the test
        // action that later reads a tenantId from the body. When a check returns true the handler
        // returns without forwarding, so any error response must come from the check itself.
        // Header checks run first in each handler, so a spoofed header is rejected before the body
        // is read.
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        // Read routes forward no body and no idempotency key; only the method and the fixed
        // upstream path differ between them.
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/account")
    }
    post("register") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@post
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@post
        // A null result ends the handler and nothing else is written here, so the receive helper
        // owns the reply when it yields no object.
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@post
        // The body checks run on the parsed object, and that same object is what gets forwarded,
        // so the checked content is exactly what is sent upstream.
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@post
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@post
        // The upstream body is the parsed object encoded again, not the raw request bytes, so the
        // client's whitespace and formatting are not kept; the idempotency key read from the call
        // is sent with it.
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/developer-programme/register", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
    put("publisher-profile") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@put
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@put
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@put
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@put
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@put
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.PUT, "/developer-programme/publisher-profile", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
    post("agreement/accept") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@post
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@post
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@post
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@post
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@post
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/developer-programme/agreement/accept", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
    get("templates") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/templates")
    }
    get("packages") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/packages")
    }
    post("packages") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@post
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@post
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@post
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@post
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@post
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/developer-programme/packages", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
    get("packages/{packageId}") {
        // Ids are trimmed before use, so " pkg-1 " forwards as
        // /developer-programme/packages/pkg-1, while a missing, empty or all-space id gets a 400
        // VALIDATION_ERROR. This id check comes before the spoofing checks, so a blank id is
        // reported even when the headers would also be rejected.
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
            return@get
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/packages/$packageId")
    }
    put("packages/{packageId}") {
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
            return@put
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@put
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@put
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@put
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@put
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@put
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.PUT, "/developer-programme/packages/$packageId", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
    // Registers five POST routes from one block; each closure captures its own action string,
    // which is both the last path segment and the switch for the test, publish and retire branches
    // below.
    listOf("versions", "test", "submit", "publish", "retire").forEach { action ->
        post("packages/{packageId}/$action") {
            val packageId = call.parameters["packageId"]?.trim().orEmpty()
            if (packageId.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
                return@post
            }
            if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@post
            if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@post
            val body = call.receiveDeveloperProgrammeJsonObject() ?: return@post
            if (call.rejectSpoofedModelOverrideJsonBody(body)) return@post
            if (call.rejectArbitraryCodeExecutionPayload(body)) return@post
            if (action == "test") {
                // Only test runs get the sandbox network check, and it runs after the generic body
                // checks, so a body that fails those never reaches it.
                if (call.rejectSandboxExternalNetworkPayload(body)) return@post
                // Test runs for a tenant may go through the enterprise runtime pipeline instead.
                val tenantId = body["tenantId"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
                if (tenantId != null && call.shouldExecuteEnterpriseRuntimePipeline(coordinator, tenantId, body)) {
                    // The agent id comes from the body's agentId and falls back to the path's
                    // packageId when that key is missing or JSON null; the upstream test path is
                    // built here and handed to the pipeline call.
                    call.handleEnterpriseRuntimeInferenceAndForward(
                        coordinator,
                        tenantId,
                        body["agentId"]?.jsonPrimitive?.contentOrNull ?: packageId,
                        null,
                        body,
                        "/developer-programme/packages/$packageId/test",
                        false,
                        true,
                    )
                    // Returning here keeps the pipeline branch and the plain forward below apart,
                    // so a diverted test run is not also sent through the forward below.
                    return@post
                }
            }
            // Only publish and retire clear the coordinator's workspace context. The clear happens
            // before the upstream call, so the state is dropped even if the hosted service then
            // fails, and the same flag is also passed to the forwarder.
            val invalidatesWorkspaceContext = action in setOf("publish", "retire")
            if (invalidatesWorkspaceContext) {
                coordinator.invalidateWorkspaceContextState()
            }
            // Runtime-secret scrubbing of the response is turned on for test runs only; versions,
            // submit, publish and retire responses are forwarded without it.
            call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/developer-programme/packages/$packageId/$action", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey(), invalidatesWorkspaceContext, scrubRuntimeSecretsInResponse = action == "test")
        }
    }
    get("packages/{packageId}/monitoring") {
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
            return@get
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/packages/$packageId/monitoring")
    }
    get("packages/{packageId}/commercial-offer") {
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
            return@get
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/packages/$packageId/commercial-offer")
    }
    put("packages/{packageId}/commercial-offer") {
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
            return@put
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@put
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@put
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@put
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@put
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@put
        // Commercial offers get one extra body check on unlimited inference terms before anything
        // changes, so a rejected offer leaves workspace context untouched.
        if (call.rejectUnlimitedInferenceCommercialOffer(body)) return@put
        // Workspace context is cleared before forwarding, and the forwarder is told to clear it
        // again on success, so the state is dropped whatever the upstream outcome.
        coordinator.invalidateWorkspaceContextState()
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.PUT, "/developer-programme/packages/$packageId/commercial-offer", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey(), invalidateWorkspaceOnSuccess = true)
    }
    post("packages/{packageId}/commercial-offer") {
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
            return@post
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@post
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@post
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@post
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@post
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@post
        if (call.rejectUnlimitedInferenceCommercialOffer(body)) return@post
        // Same flow as the PUT above; only the route method and the method sent upstream differ.
        coordinator.invalidateWorkspaceContextState()
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/developer-programme/packages/$packageId/commercial-offer", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey(), invalidateWorkspaceOnSuccess = true)
    }
    get("earnings") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/earnings")
    }
    get("packages/{packageId}/earnings") {
        val packageId = call.parameters["packageId"]?.trim().orEmpty()
        if (packageId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "packageId is required"))
            return@get
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/packages/$packageId/earnings")
    }
    get("payout-profile") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/payout-profile")
    }
    put("payout-profile") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@put
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@put
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@put
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@put
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@put
        // Payout profile updates add a check that the body carries no AI payout decision, run
        // after the generic body checks.
        if (call.rejectAiPayoutDecision(body)) return@put
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.PUT, "/developer-programme/payout-profile", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
    post("payouts/request") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@post
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@post
        // The first payout check gets null because the body has not been read yet, so it can only
        // judge what the call carries outside the body; the second pass below repeats it on the
        // parsed object.
        if (call.rejectAiPayoutDecision(null)) return@post
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@post
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@post
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@post
        if (call.rejectAiPayoutDecision(body)) return@post
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/developer-programme/payouts/request", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
    get("support-escalations") {
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@get
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@get
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.GET, "/developer-programme/support-escalations")
    }
    post("support-escalations/{escalationId}/respond") {
        // Same trimming and blank rule as packageId, with the error message naming escalationId;
        // the trimmed id becomes a segment of the upstream respond path.
        val escalationId = call.parameters["escalationId"]?.trim().orEmpty()
        if (escalationId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "escalationId is required"))
            return@post
        }
        if (call.rejectSpoofedWorkspaceHeaders(expectedTenantId = null)) return@post
        if (call.rejectSpoofedModelOverrideHeadersOrParams()) return@post
        val body = call.receiveDeveloperProgrammeJsonObject() ?: return@post
        if (call.rejectSpoofedModelOverrideJsonBody(body)) return@post
        if (call.rejectArbitraryCodeExecutionPayload(body)) return@post
        call.forwardHostedAccountRequest(coordinator, AssessmentPortalProxyMethod.POST, "/developer-programme/support-escalations/$escalationId/respond", Json.encodeToString(JsonObject.serializer(), body), call.actionIdempotencyKey())
    }
}
