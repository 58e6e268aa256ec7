/*
 * Handles a POST action on one tenant's agent. It checks the path ids, runs rejection checks,
 * parses the body as a JSON object, and then either runs the enterprise runtime pipeline or
 * forwards the request upstream. The action name decides which checks run, whether workspace
 * context state is invalidated, and which agent prefix the upstream path uses. Any rejection check
 * that returns true ends the handler at once.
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
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun RoutingContext.accountAuthAction(
    agentAction: String,
    coordinator: AccountAuthCoordinator,
    agentPrefix: String,
) {
    val tenantId = call.parameters["id"]?.trim()
    val agentId = call.parameters["agentId"]?.trim()
    if (tenantId.isNullOrBlank() || agentId.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenant id and agentId are required"))
        return
    }
    // Header and parameter checks run before the body is read, so they need no parsed body.
    if (rejectSpoofedWorkspaceHeaders(call, tenantId)) return
    if (agentAction in setOf("invoke", "test")) {
        if (rejectSpoofedModelOverrideHeadersOrParams(call)) return
        if (rejectPrivateConversationBypassAttempt(call, coordinator)) return
    }
    val raw = call.receiveText()
    // A blank body counts as an empty object and is forwarded as "{}". Unparseable text or a JSON
    // array gets a 400 instead.
    val parsedObj = if (raw.isBlank()) {
        buildJsonObject {}
    } else {
        val parsed = runCatching { Json.parseToJsonElement(raw) }.getOrNull() as? JsonObject
        if (parsed == null) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Request body must be a JSON object"))
            return
        }
        parsed
    }
    if (agentAction in setOf("invoke", "test") && rejectPrivateConversationBodyBypass(call, coordinator, parsedObj)) return
    if (rejectArbitraryCodeExecutionPayload(call, parsedObj)) return
    if (agentAction == "test" && rejectSandboxExternalNetworkPayload(call, parsedObj)) return

    val body = Json.encodeToString(JsonObject.serializer(), parsedObj)
    // The same flag is passed on to forwardHostedAccountRequest after the local invalidation.
    val invalidate = agentAction in setOf("version", "versions/rollout", "versions/rollback", "rollback", "assignments", "deployments", "lifecycle")
    if (invalidate) coordinator.invalidateWorkspaceContextState()
    // For example, action "rollback" with tenant t1 and agent a1 gives
    // "/tenants/t1/enterprise-agents/a1/rollback". Unlisted actions such as "invoke" keep the
    // caller's agentPrefix.
    val normalizedCpAgentPrefix = when (agentAction) {
        "version" -> "enterprise-agents"
        "rollback" -> "enterprise-agents"
        "assignments" -> "enterprise-agents"
        "deployments", "lifecycle", "versions/rollout", "versions/rollback", "test" -> "agents"
        else -> agentPrefix
    }
    // Set only when the trimmed value is non-empty. Its presence turns on private conversation
    // isolation in both the pipeline path and the forwarding path.
    val requestedConversationId = parsedObj["conversationId"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
    val path = "/tenants/$tenantId/$normalizedCpAgentPrefix/$agentId/$agentAction"
    if (agentAction in setOf("invoke", "test") && shouldExecuteEnterpriseRuntimePipeline(call, coordinator, tenantId, parsedObj, agentId)) {
        handleEnterpriseRuntimeInferenceAndForward(call, coordinator, tenantId, agentId, requestedConversationId, parsedObj, path, requestedConversationId != null, agentAction == "test")
        return
    }
    call.forwardHostedAccountRequest(
        coordinator,
        AssessmentPortalProxyMethod.POST,
        path,
        body,
        actionIdempotencyKey(call),
        invalidate,
        enforcePrivateConversationIsolation = requestedConversationId != null,
    )
}
