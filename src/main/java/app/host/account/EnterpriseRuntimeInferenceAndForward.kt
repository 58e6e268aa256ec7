/*
 * Runs one governed enterprise inference turn for an HTTP call and sends the outcome back through
 * the control plane. The request body is screened first, then normalized into a payload that goes
 * to the prepare endpoint, or to the authorize endpoint when prepare answers 404. After
 * authorization and policy resolution it validates the prepared context, runs governed tools,
 * calls inference and posts the combined result to the caller-supplied control-plane path. Known
 * credentials in globalSecrets are scrubbed from every error message, tool summary and generated
 * text before they reach a response. The same runtimeExecJson block goes into both the forwarded
 * payload and the merged reply.
 */
package app.host.account

import app.host.security.CustomerAccessDiagnostics
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Enterprise runtime inference flow: checks the request, prepares and authorizes
// the runtime through the control plane, runs inference, and forwards the result.
suspend fun ApplicationCall.handleEnterpriseRuntimeInferenceAndForward(coordinator: AccountAuthCoordinator, tenantId: String, agentId: String?, conversationId: String?, requestObj: JsonObject, targetControlPlanePath: String, enforcePrivateConversationIsolation: Boolean, isAgentTestAction: Boolean) {
    // Each check returns true when it should stop the request, and the handler then returns at
    // once, before any control-plane call is made.
    if (rejectSpoofedModelOverrideJsonBody(requestObj)) return
    if (rejectPrivateConversationBodyBypass(coordinator, requestObj)) return
    if (rejectArbitraryCodeExecutionPayload(requestObj)) return

    // The first listed key holding a primitive wins, in this order; a key whose value is an object
    // or array is skipped.
    val normalizedPrompt = listOf("prompt", "testPrompt", "initialPrompt", "content", "message", "initialMessage", "input", "voiceTranscript")
        .firstNotNullOfOrNull { (requestObj[it] as? JsonPrimitive)?.contentOrNull }?.trim()

    // Only the first of the six keys whose value is an array is read. For example, with
    // {"requestedTools":"x","tools":["a",{"name":" b "}]} the string under requestedTools is
    // skipped and the list becomes ["a","b"]. Blank names are dropped, and duplicates are kept.
    val normalizedRequestedToolNames: List<String> = buildList {
        val outTools = (requestObj["requestedTools"] as? JsonArray) ?: (requestObj["simulatedToolsRequested"] as? JsonArray) ?: (requestObj["toolInvocations"] as? JsonArray) ?: (requestObj["tools"] as? JsonArray) ?: (requestObj["toolPermissions"] as? JsonArray) ?: (requestObj["skillsAndTools"] as? JsonArray)
        outTools?.forEach { elem ->
            val name = when (elem) {
                is JsonPrimitive -> elem.contentOrNull?.trim()
                is JsonObject -> (elem["toolName"]?.jsonPrimitive?.contentOrNull ?: elem["name"]?.jsonPrimitive?.contentOrNull)?.trim()
                else -> null
            }
            if (!name.isNullOrEmpty()) add(name)
        }
        // The single-name form is appended after the array entries, so it can repeat a name
        // already in the list.
        val singleName = (requestObj["requestedTool"]?.jsonPrimitive?.contentOrNull ?: requestObj["toolName"]?.jsonPrimitive?.contentOrNull)?.trim()
        if (!singleName.isNullOrEmpty()) add(singleName)
    }

    // Caller identity fields and client-side test flags are never forwarded as sent.
    val callerControlledBodyKeys = setOf("accountId", "callerAccountId", "ownerAccountId", "employeeAccountId", "impersonateAccountId", "testMode")
    // Later puts replace earlier keys, so tenantId and testMode from the body are always
    // overwritten. The body's prompt is replaced only when the normalized prompt is non-empty: a
    // prompt of "  " trims to "" and stays as sent. A prompt object followed by message "hi"
    // becomes prompt "hi". Blank agentId or conversationId arguments leave any body values in
    // place.
    val cpPayload = buildJsonObject {
        requestObj.forEach { (k, v) ->
            if (k !in callerControlledBodyKeys && k != "requestedTools") put(k, v)
        }
        put("tenantId", JsonPrimitive(tenantId))
        put("testMode", JsonPrimitive(isAgentTestAction))
        if (!normalizedPrompt.isNullOrEmpty()) put("prompt", JsonPrimitive(normalizedPrompt))
        if (normalizedRequestedToolNames.isNotEmpty()) put("requestedTools", JsonArray(normalizedRequestedToolNames.map { JsonPrimitive(it) }))
        agentId?.takeIf { it.isNotBlank() }?.let { put("agentId", JsonPrimitive(it)) }
        conversationId?.takeIf { it.isNotBlank() }?.let { put("conversationId", JsonPrimitive(it)) }
    }

    // The prepare call and the fallback authorize call both receive this one encoded string, so
    // they see identical payloads.
    val cpBodyString = Json.encodeToString(JsonObject.serializer(), cpPayload)
    // Two fixed flag headers are always sent. The secret header is added only when the environment
    // variable is set and non-blank after trimming.
    val sysToolHeaders = mutableMapOf<String, String>().apply {
        put("X-Colter-Internal-Runtime", "true")
        put("X-Colter-Internal-Runtime-Authorize", "true")
        System.getenv("COLTER_INTERNAL_RUNTIME_SECRET")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            put("X-Colter-Internal-Runtime-Secret", it)
        }
    }

    // A null result ends the handler here, and this function sends no response of its own.
    val prepareCpResult = executeControlPlaneCallDirect(coordinator, AssessmentPortalProxyMethod.POST, "/tenants/$tenantId/runtime-execution/prepare", cpBodyString, extraHeaders = sysToolHeaders) ?: return

    // A 404 from the prepare endpoint falls back to the authorize endpoint.
    val isLegacyFallback = (prepareCpResult as? AccountAuthControlPlaneResult.Success)?.value?.status == 404
    val authCheckResult = if (isLegacyFallback) {
        executeControlPlaneCallDirect(coordinator, AssessmentPortalProxyMethod.POST, "/tenants/$tenantId/runtime-execution/authorize", cpBodyString, extraHeaders = sysToolHeaders) ?: return
    } else prepareCpResult

    // A Failure is reported and answered directly. A non-2xx Success is first offered to the
    // personal-workspace path: Authorized substitutes a synthetic response, and Handled yields
    // null without responding here. NotApplicable relays the control-plane status and body
    // unchanged. Any null then returns.
    val cpResult = when (authCheckResult) {
        is AccountAuthControlPlaneResult.Failure -> {
            CustomerAccessDiagnostics.response(this, authCheckResult.status)
            respondControlPlaneFailure(authCheckResult)
            null
        }
        is AccountAuthControlPlaneResult.Success -> {
            if (authCheckResult.value.status !in 200..299) {
                when (val personalResult = resolvePersonalWorkspaceRuntimeAuthorizationIfApplicable(coordinator, tenantId, authCheckResult.value.status, authCheckResult.value.body)) {
                    is PersonalWorkspaceRuntimeAuthOutcome.Authorized -> personalResult.syntheticResponse
                    is PersonalWorkspaceRuntimeAuthOutcome.Handled -> null
                    PersonalWorkspaceRuntimeAuthOutcome.NotApplicable -> {
                        CustomerAccessDiagnostics.response(this, authCheckResult.value.status)
                        response.header(HttpHeaders.CacheControl, "no-store")
                        // When the control plane gave no content type, the relayed body is
                        // labelled JSON.
                        respondText(authCheckResult.value.body, contentType = authCheckResult.value.contentType?.let { ContentType.parse(it) } ?: ContentType.Application.Json, status = HttpStatusCode.fromValue(authCheckResult.value.status))
                        null
                    }
                }
            } else authCheckResult.value
        }
    } ?: return

    if (rejectSpoofedModelOverrideJsonBody(requestObj)) return

    // A body that is not valid JSON, or is not an object, becomes an empty object. That leaves the
    // flag and provider absent, so the request is refused as unauthorized.
    val parsedAuthorizedObj = runCatching { Json.parseToJsonElement(cpResult.body).jsonObject }.getOrElse { buildJsonObject { } }
    // A top-level authorized boolean wins over preparedExecution.authorized. A non-boolean
    // primitive reads as null.
    val authorizedFlagRaw = parsedAuthorizedObj["authorized"]?.jsonPrimitive?.booleanOrNull ?: (parsedAuthorizedObj["preparedExecution"] as? JsonObject)?.get("authorized")?.jsonPrimitive?.booleanOrNull
    val resolvedProviderName = parsedAuthorizedObj["effectiveProvider"]?.jsonPrimitive?.contentOrNull ?: parsedAuthorizedObj["resolvedProvider"]?.jsonPrimitive?.contentOrNull
    val hasValidAuthorizedDto = !resolvedProviderName.isNullOrBlank() && !(parsedAuthorizedObj["effectiveModelId"]?.jsonPrimitive?.contentOrNull ?: parsedAuthorizedObj["resolvedModelId"]?.jsonPrimitive?.contentOrNull).isNullOrBlank()
    // On the prepare path only an explicit true passes. On the fallback path an explicit false
    // still refuses. A missing flag passes when both provider and model id are non-blank; for
    // example, {"resolvedProvider":"p","effectiveModelId":"m"} is authorized.
    val isAuthorized = if (isLegacyFallback) authorizedFlagRaw == true || (authorizedFlagRaw == null && hasValidAuthorizedDto) else authorizedFlagRaw == true

    if (!isAuthorized) {
        response.header(HttpHeaders.CacheControl, "no-store")
        respond(HttpStatusCode.Forbidden, ErrorResponse(code = "RUNTIME_EXECUTION_UNAUTHORIZED", message = "Control Plane did not authorize enterprise runtime execution for this request."))
        return
    }

    // The policy is derived from the control-plane body together with the supervisor's current
    // spec for the tenant. A null result becomes a 502 before any tool or model runs.
    val activeResolvedPolicy = parseResolvedEnterpriseModelPolicy(tenantId, cpResult.body, coordinator.enterpriseQwenSupervisor.currentSpec(tenantId)) ?: run {
        response.header(HttpHeaders.CacheControl, "no-store")
        respond(HttpStatusCode.BadGateway, ErrorResponse(code = "MODEL_POLICY_RESOLUTION_FAILED", message = "Control Plane did not return a valid resolved enterprise model policy."))
        return
    }

    // The caller is resolved once here and reused for context parsing, tool execution and the
    // private-conversation check on the forwarded reply.
    val caller = resolveKnownCallerAccountId(coordinator)
    // This context is parsed from the same body that passed authorization, so limits such as
    // timeoutMs and maxTokensPerTurn come from the control plane, not the request.
    val preparedContext: EnterprisePreparedRuntimeContext = EnterprisePromptGroundingBuilder.parsePreparedRuntimeContext(tenantId, cpResult.body, agentId, conversationId, caller)
    val prepObj = (parsedAuthorizedObj["preparedExecution"] as? JsonObject) ?: (parsedAuthorizedObj["modelPolicy"] as? JsonObject)
    // Every known credential is scrubbed from error messages and model output.
    val globalSecrets = listOfNotNull(activeResolvedPolicy.foundryTarget?.credential, parsedAuthorizedObj["decryptedFoundryApiKey"]?.jsonPrimitive?.contentOrNull, parsedAuthorizedObj["decryptedApiKey"]?.jsonPrimitive?.contentOrNull, prepObj?.get("decryptedFoundryApiKey")?.jsonPrimitive?.contentOrNull, prepObj?.get("decryptedApiKey")?.jsonPrimitive?.contentOrNull, coordinator.enterpriseQwenSupervisor.inspectBearerKeyForTest(tenantId), System.getenv("COLTER_INTERNAL_RUNTIME_SECRET"), System.getenv("AZURE_OPENAI_API_KEY"))

    try {
        // The expected digest is configurationDigest if present, otherwise
        // expectedConfigurationDigest. On failure, the status and code are taken from the
        // exception.
        preparedContext.validateThirdPartyMarketplaceIntegrityAndLifecycle(isLegacyFallback, isAgentTestAction, requestObj["configurationDigest"]?.jsonPrimitive?.contentOrNull ?: requestObj["expectedConfigurationDigest"]?.jsonPrimitive?.contentOrNull)
    } catch (ex: EnterpriseRuntimeExecutionException) {
        response.header(HttpHeaders.CacheControl, "no-store")
        respond(HttpStatusCode.fromValue(ex.status), ErrorResponse(code = ex.code, message = EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(ex.message, globalSecrets)))
        return
    }

    // Tools run before inference, and each outputSummary is scrubbed here. The grounded messages
    // and the executedTools JSON therefore only ever see scrubbed summaries.
    val lastToolRuns = try { coordinator.enterpriseGovernedToolExecutor.evaluateAndExecuteTurnTools(preparedContext, requestObj, caller, isAgentTestAction).map { it.copy(outputSummary = EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(it.outputSummary, globalSecrets)) } } catch (ex: EnterpriseRuntimeExecutionException) {
        response.header(HttpHeaders.CacheControl, "no-store")
        respond(HttpStatusCode.fromValue(ex.status), ErrorResponse(code = ex.code, message = EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(ex.message, globalSecrets)))
        return
    }

    val inferenceMessages = EnterprisePromptGroundingBuilder.buildGroundedChatMessages(preparedContext, lastToolRuns, extractInferenceMessagesFromRequest(requestObj))
    // The per-turn cap is forced into 1..4096, so 10000 becomes 4096 and 0 becomes 1.
    val cappedMaxTokensPerTurn = preparedContext.maxTokensPerTurn.coerceIn(1, 4096)
    // A missing or non-integer maxTokens defaults to 96 and is then clamped to the cap. With a cap
    // of 50, the default yields 50, a request of 500 against a cap of 256 yields 256, and 0 yields
    // 1.
    val requestedMaxTokens = (requestObj["maxTokens"]?.jsonPrimitive?.intOrNull ?: 96).coerceIn(1, cappedMaxTokensPerTurn)
    // The temperature defaults to 0.2 and is passed through without clamping.
    val temp = requestObj["temperature"]?.jsonPrimitive?.doubleOrNull ?: 0.2

    // On both the failure path and the success path, the bearer key is read again after the call
    // and added to the scrub list. Only generatedText and fallbackReason are scrubbed; the other
    // telemetry is used as returned.
    val telemetry = try { coordinator.enterpriseInferenceExecutor.executeWithPolicy(activeResolvedPolicy, inferenceMessages, requestedMaxTokens, temp, preparedContext.timeoutMs) } catch (ex: EnterpriseRuntimeExecutionException) {
        val postFailureSecrets = globalSecrets + listOfNotNull(coordinator.enterpriseQwenSupervisor.inspectBearerKeyForTest(tenantId))
        response.header(HttpHeaders.CacheControl, "no-store")
        respond(HttpStatusCode.fromValue(ex.status), ErrorResponse(code = ex.code, message = EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(ex.message, postFailureSecrets)))
        return
    }.let { raw ->
        val additionalSecretsToScrub = globalSecrets + listOfNotNull(coordinator.enterpriseQwenSupervisor.inspectBearerKeyForTest(tenantId))
        raw.copy(generatedText = EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(raw.generatedText, additionalSecretsToScrub), fallbackReason = raw.fallbackReason?.let { fr -> EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(fr, additionalSecretsToScrub) })
    }

    // The optional sourceId and contentDigestSha256 fields are omitted when null rather than
    // written as JSON null.
    val finalCitationsJson = JsonArray(preparedContext.permittedCitations.map { buildJsonObject { put("documentId", JsonPrimitive(it.documentId)); it.sourceId?.let { s -> put("sourceId", JsonPrimitive(s)) }; put("title", JsonPrimitive(it.title)); put("citationTag", JsonPrimitive(it.citationTag)); put("sourceUri", JsonPrimitive(it.sourceUri)); put("excerpt", JsonPrimitive(it.excerpt)); it.contentDigestSha256?.let { d -> put("contentDigestSha256", JsonPrimitive(d)) } } })
    // Two fields are renamed on output: resourceId becomes resourceScope and deniedReasonCode
    // becomes denialCode. Null optionals are omitted.
    val finalToolsJson = JsonArray(lastToolRuns.map { buildJsonObject { put("executionId", JsonPrimitive(it.executionId)); put("tenantId", JsonPrimitive(it.tenantId)); put("callerAccountId", JsonPrimitive(it.callerAccountId)); it.agentId?.let { aid -> put("agentId", JsonPrimitive(aid)) }; put("toolName", JsonPrimitive(it.toolName)); put("riskTier", JsonPrimitive(it.riskTier)); put("status", JsonPrimitive(it.status)); put("approvalConfirmed", JsonPrimitive(it.approvalConfirmed)); put("promptInjectionBlocked", JsonPrimitive(it.promptInjectionBlocked)); it.resourceId?.let { rs -> put("resourceScope", JsonPrimitive(rs)) }; put("outputSummary", JsonPrimitive(it.outputSummary)); it.deniedReasonCode?.let { dc -> put("denialCode", JsonPrimitive(dc)) } } })
    // This is true if any single tool run was flagged.
    val hasInjectionBlock = lastToolRuns.any { it.promptInjectionBlocked }

    // generatedText is written under two keys, and total latency is written as both latencyMs and
    // totalLatencyMs. effectiveMaxTokens is the clamped value actually sent to inference.
    val runtimeExecJson = buildJsonObject {
        put("provider", JsonPrimitive(telemetry.provider)); put("modelId", JsonPrimitive(telemetry.modelId)); put("modelVersion", JsonPrimitive(telemetry.modelVersion)); telemetry.deploymentId?.let { put("deploymentId", JsonPrimitive(it)) }
        put("generatedText", JsonPrimitive(telemetry.generatedText)); put("generatedResponseText", JsonPrimitive(telemetry.generatedText)); put("promptTokens", JsonPrimitive(telemetry.promptTokens)); put("completionTokens", JsonPrimitive(telemetry.completionTokens)); put("totalTokens", JsonPrimitive(telemetry.totalTokens)); put("cachedTokens", JsonPrimitive(telemetry.cachedTokens))
        put("effectiveMaxTokens", JsonPrimitive(requestedMaxTokens)); put("maxTokensPerTurn", JsonPrimitive(cappedMaxTokensPerTurn)); put("maxToolCallsPerTurn", JsonPrimitive(preparedContext.maxToolCallsPerTurn))
        put("timeoutMs", JsonPrimitive(preparedContext.timeoutMs)); put("agentOwnershipCategory", JsonPrimitive(preparedContext.agentOwnershipCategory)); put("isThirdPartyMarketplaceAgent", JsonPrimitive(preparedContext.isThirdPartyMarketplaceAgent))
        put("ttftMs", JsonPrimitive(telemetry.ttftMs)); put("latencyMs", JsonPrimitive(telemetry.totalLatencyMs)); put("totalLatencyMs", JsonPrimitive(telemetry.totalLatencyMs)); put("queueWaitMs", JsonPrimitive(telemetry.queueWaitMs)); put("tokensPerSecond", JsonPrimitive(telemetry.tokensPerSecond))
        telemetry.servingPid?.let { put("servingPid", JsonPrimitive(it)) }; telemetry.rssMemoryMb?.let { put("rssMemoryMb", JsonPrimitive(it)) }; telemetry.cacheGeneration?.let { put("cacheGeneration", JsonPrimitive(it)) }
        put("fallbackUsed", JsonPrimitive(telemetry.fallbackUsed)); telemetry.fallbackReason?.let { put("fallbackReason", JsonPrimitive(it)) }; put("executionProvenance", JsonPrimitive(telemetry.executionProvenance)); put("citations", finalCitationsJson); put("executedTools", finalToolsJson); put("promptInjectionBlocked", JsonPrimitive(hasInjectionBlock))
    }

    // Unlike cpPayload, this keeps the caller's original requestedTools and prompt and adds no
    // tenantId. testMode and the telemetry fields come after the copy, so they replace body keys
    // of the same name.
    val resultObj = buildJsonObject {
        requestObj.forEach { (k, v) -> if (k !in callerControlledBodyKeys) put(k, v) }; put("testMode", JsonPrimitive(isAgentTestAction)); put("runtimeExecution", runtimeExecJson); put("generatedText", JsonPrimitive(telemetry.generatedText)); put("generatedResponseText", JsonPrimitive(telemetry.generatedText)); put("promptTokens", JsonPrimitive(telemetry.promptTokens)); put("completionTokens", JsonPrimitive(telemetry.completionTokens)); put("cachedTokens", JsonPrimitive(telemetry.cachedTokens)); put("ttftMs", JsonPrimitive(telemetry.ttftMs)); put("latencyMs", JsonPrimitive(telemetry.totalLatencyMs)); put("queueWaitMs", JsonPrimitive(telemetry.queueWaitMs)); telemetry.servingPid?.let { put("servingPid", JsonPrimitive(it)) }; telemetry.rssMemoryMb?.let { put("rssMemoryMb", JsonPrimitive(it)) }; put("executionProvenance", JsonPrimitive(telemetry.executionProvenance)); put("citations", finalCitationsJson); put("executedTools", finalToolsJson); put("promptInjectionBlocked", JsonPrimitive(hasInjectionBlock))
    }

    // The result is posted to the caller-chosen path with the key from actionIdempotencyKey(). A
    // null result ends the handler without a response from here.
    val forwardResult = executeControlPlaneCallDirect(coordinator, AssessmentPortalProxyMethod.POST, targetControlPlanePath, Json.encodeToString(JsonObject.serializer(), resultObj), actionIdempotencyKey()) ?: return

    when (forwardResult) {
        is AccountAuthControlPlaneResult.Failure -> {
            CustomerAccessDiagnostics.response(this, forwardResult.status)
            respondControlPlaneFailure(forwardResult)
        }
        is AccountAuthControlPlaneResult.Success -> {
            val forwardResponse = forwardResult.value
            // This check runs only when isolation is requested and the forward succeeded. By that
            // point the control plane has already accepted the result, and only the reply to the
            // client is replaced with a 403.
            if (enforcePrivateConversationIsolation && forwardResponse.status in 200..299 && isCrossEmployeePrivateConversationPayload(forwardResponse.body, caller)) {
                response.header(HttpHeaders.CacheControl, "no-store")
                respond(HttpStatusCode.Forbidden, ErrorResponse(code = "PRIVATE_CONVERSATION_ACCESS_DENIED", message = "Private employee conversations are isolated to the owning employee and cannot be accessed by organisation administrators"))
                return
            }
            // Non-2xx forward responses are relayed with their own status and body.
            if (forwardResponse.status !in 200..299) {
                CustomerAccessDiagnostics.response(this, forwardResponse.status)
                response.header(HttpHeaders.CacheControl, "no-store")
                respondText(forwardResponse.body, contentType = forwardResponse.contentType?.let { ContentType.parse(it) } ?: ContentType.Application.Json, status = HttpStatusCode.fromValue(forwardResponse.status))
                return
            }

            // Runtime telemetry fills in only the fields the control plane did not return itself.
            val cpObj = runCatching { Json.parseToJsonElement(forwardResponse.body).jsonObject }.getOrElse { buildJsonObject { } }
            // The control plane's fields are copied first and runtimeExecution is then always
            // overwritten; every other runtime field is added only when missing. If the control
            // plane returned {"generatedText":"x"}, "x" is kept and generatedResponseText is
            // filled from telemetry. A non-object 2xx body contributes nothing, so the reply holds
            // only runtime fields.
            val mergedResponse = buildJsonObject {
                cpObj.forEach { (k, v) -> put(k, v) }
                put("runtimeExecution", runtimeExecJson)
                if (!cpObj.containsKey("generatedText")) put("generatedText", JsonPrimitive(telemetry.generatedText))
                if (!cpObj.containsKey("generatedResponseText")) put("generatedResponseText", JsonPrimitive(telemetry.generatedText))
                if (!cpObj.containsKey("citations")) put("citations", finalCitationsJson)
                if (!cpObj.containsKey("executedTools")) put("executedTools", finalToolsJson)
                if (!cpObj.containsKey("promptInjectionBlocked")) put("promptInjectionBlocked", JsonPrimitive(hasInjectionBlock))
                // servingPid is added only when the control plane lacks it and the telemetry has a
                // value.
                if (!cpObj.containsKey("servingPid")) telemetry.servingPid?.let { put("servingPid", JsonPrimitive(it)) }
                if (!cpObj.containsKey("ttftMs")) put("ttftMs", JsonPrimitive(telemetry.ttftMs))
                if (!cpObj.containsKey("latencyMs")) put("latencyMs", JsonPrimitive(telemetry.totalLatencyMs))
                if (!cpObj.containsKey("tokensPerSecond")) put("tokensPerSecond", JsonPrimitive(telemetry.tokensPerSecond))
                if (!cpObj.containsKey("executionProvenance")) put("executionProvenance", JsonPrimitive(telemetry.executionProvenance))
            }
            CustomerAccessDiagnostics.response(this, forwardResponse.status)
            response.header(HttpHeaders.CacheControl, "no-store")
            // The reply keeps the forward's 2xx status and is always JSON, whatever content type
            // the control plane sent.
            respondText(Json.encodeToString(JsonObject.serializer(), mergedResponse), ContentType.Application.Json, HttpStatusCode.fromValue(forwardResponse.status))
        }
    }
}
