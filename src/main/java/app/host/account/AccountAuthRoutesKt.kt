/*
 * Proxies a tenant's Qwen runtime request to the control plane, then brings the local runtime
 * process in line with the configuration that comes back. A control-plane failure or non-2xx
 * answer is passed straight through with no-store caching, and the runtime is left alone. On a 2xx
 * answer, the request JSON and control-plane JSON are merged into a spec. The coordinator's
 * enterpriseQwenSupervisor applies that spec according to runtimeAction, and live telemetry is
 * posted back to the control plane. The client then receives the control-plane object overlaid
 * with snapshot fields.
 */
package app.host.account

import app.host.security.CustomerAccessDiagnostics
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keys removed from the client's request body before merging, so a caller cannot set the binary or
 * model paths; they reach the spec only if the control-plane response carries them.
 */
private val controlPlaneOnlyRuntimeKeys = setOf("binaryPath", "modelPath")

// Handles the Qwen runtime route: forwards the control-plane call, merges request and response configuration,
// applies rollback or recovery to the runtime process, and responds with the control-plane document enriched
// by the runtime telemetry snapshot.
internal suspend fun ApplicationCall.handleEnterpriseQwenRuntimeRoute(
    coordinator: AccountAuthCoordinator,
    tenantId: String,
    method: AssessmentPortalProxyMethod,
    controlPlanePath: String,
    requestBody: String?,
    runtimeAction: String?,
) {
    // Passed only to the forwarded call; the telemetry post further down is sent without it.
    val idempotencyKey = actionIdempotencyKey()
    // On a null result the handler returns at once and writes no response of its own.
    val cpResult = executeControlPlaneCallDirect(this, coordinator, method, controlPlanePath, requestBody, idempotencyKey) ?: return
    
    when (cpResult) {
        is AccountAuthControlPlaneResult.Failure -> {
            CustomerAccessDiagnostics.response(this, cpResult.status)
            respondControlPlaneFailure(this, cpResult)
        }
        is AccountAuthControlPlaneResult.Success -> {
            val cpResponse = cpResult.value
            // A 2xx check on the control-plane status. Anything outside it is relayed with its own
            // body, content type (JSON when none is given) and status, and no runtime action is
            // taken.
            if (cpResponse.status !in 200..299) {
                CustomerAccessDiagnostics.response(this, cpResponse.status)
                response.header(HttpHeaders.CacheControl, "no-store")
                respondText(
                    text = cpResponse.body,
                    contentType = cpResponse.contentType?.let { ContentType.parse(it) } ?: ContentType.Application.Json,
                    status = HttpStatusCode.fromValue(cpResponse.status),
                )
                return
            }
            
            // Every action other than "GET", including a null action, invalidates workspace
            // context state before any runtime work starts.
            if (runtimeAction != "GET") {
                coordinator.invalidateWorkspaceContextState()
            }
            
            // An unparsable or non-object body becomes an empty object, so merging and enrichment
            // still proceed instead of throwing.
            val cpObj = runCatching { Json.parseToJsonElement(cpResponse.body).jsonObject }.getOrElse { buildJsonObject { } }
            // A null, unparsable or non-object request body likewise becomes an empty object.
            val reqObj = requestBody?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: buildJsonObject { }
            
            // Control-plane values override request values; executable and model locations come only from the control plane
            val mergedConfigSource = buildJsonObject {
                // Example: request {"a":1,"modelPath":"x"} and control plane {"a":2} merge to
                // {"a":2}.
                reqObj.forEach { (k, v) -> if (k !in controlPlaneOnlyRuntimeKeys) put(k, v) }
                cpObj.forEach { (k, v) -> put(k, v) }
            }
            
            val currentSpec = coordinator.enterpriseQwenSupervisor.currentSpec(tenantId)
            var spec = parseEnterpriseQwenSpecFromJson(tenantId, mergedConfigSource, currentSpec)
            
            if (runtimeAction == "ROLLBACK") {
                // Target order is request targetModelVersion, then rollbackToVersion, then the
                // control plane's activeModelVersion if it differs from the current one, then the
                // current previous version, then "<current>-rollback". With current "v3", previous
                // "v2" and a control plane reporting "v3", the target is "v2", and "v3" becomes
                // previousModelVersion.
                spec = spec.copy(
                    activeModelVersion = reqObj["targetModelVersion"]?.jsonPrimitive?.contentOrNull
                        ?: reqObj["rollbackToVersion"]?.jsonPrimitive?.contentOrNull
                        ?: cpObj["activeModelVersion"]?.jsonPrimitive?.contentOrNull?.takeIf { it != currentSpec.activeModelVersion }
                        ?: (currentSpec.previousModelVersion ?: "${currentSpec.activeModelVersion}-rollback"),
                    previousModelVersion = currentSpec.activeModelVersion,
                )
            }
            
            val supervisor = coordinator.enterpriseQwenSupervisor
            // The live process is managed if real inference is enabled, a custom backend exists,
            // or the tenant already has a running process.
            val shouldManageLiveProcess = coordinator.realEnterpriseInferenceEnabled || supervisor.hasCustomBackend() || supervisor.hasActiveProcess(tenantId)
            val snapshot = try {
                // ROLLBACK and RECOVER restart even an unmanaged tenant when the binary and model
                // exist at the spec paths. PUT starts a process only when it is managed. Every
                // other action only reads a snapshot.
                if (runtimeAction in setOf("ROLLBACK", "RECOVER") && (shouldManageLiveProcess || supervisor.isBinaryAndModelAvailable(spec.binaryPath, spec.modelPath))) {
                    supervisor.recoverOrRestartTenantProcess(tenantId, spec)
                } else if (runtimeAction == "PUT" && shouldManageLiveProcess) {
                    supervisor.ensureEnterpriseProcess(tenantId, spec)
                } else {
                    supervisor.telemetrySnapshot(tenantId, spec, shouldManageLiveProcess)
                }
            } catch (e: EnterpriseRuntimeExecutionException) {
                // Only this exception type is caught; it falls back to a non-managing snapshot so
                // the client still gets a reply. Other exceptions propagate.
                supervisor.telemetrySnapshot(tenantId, spec, false)
            }
            
            // Report live process telemetry to the control plane; failures are ignored
            if (shouldManageLiveProcess && snapshot.servingPid != null) {
                // Posted only for a managed process that reports a serving PID.
                val telemetryBody = Json.encodeToString(EnterpriseQwenTelemetrySnapshot.serializer(), snapshot)
                runCatching {
                    executeControlPlaneCallDirect(this, coordinator, AssessmentPortalProxyMethod.POST, "/tenants/$tenantId/qwen-runtime/telemetry", telemetryBody)
                }
            }
            
            // Control-plane response enriched with the runtime snapshot
            val enrichedResponse = buildJsonObject {
                // Control-plane keys are copied first, so snapshot fields written below replace
                // any same-named control-plane keys. Nullable fields are omitted rather than
                // written as JSON null.
                cpObj.forEach { (k, v) -> put(k, v) }
                put("tenantId", JsonPrimitive(tenantId))
                put("activeModelId", JsonPrimitive(snapshot.activeModelId))
                put("activeModelVersion", JsonPrimitive(snapshot.activeModelVersion))
                if (snapshot.previousModelVersion != null) {
                    put("previousModelVersion", JsonPrimitive(snapshot.previousModelVersion))
                }
                if (snapshot.servingPid != null) {
                    put("servingPid", JsonPrimitive(snapshot.servingPid))
                }
                if (snapshot.listenPort != null) {
                    put("listenPort", JsonPrimitive(snapshot.listenPort))
                }
                put("processIsolated", JsonPrimitive(snapshot.processIsolated))
                put("rssMemoryMb", JsonPrimitive(snapshot.rssMemoryMb))
                put("liveHealthStatus", JsonPrimitive(snapshot.liveHealthStatus))
                put("allocatedConcurrencySlots", JsonPrimitive(snapshot.allocatedConcurrencySlots))
                put("maxQueueDepth", JsonPrimitive(snapshot.maxQueueDepth))
                put("activeConcurrentRequests", JsonPrimitive(snapshot.activeConcurrentRequests))
                put("queuedRequests", JsonPrimitive(snapshot.queuedRequests))
                put("cacheGeneration", JsonPrimitive(snapshot.cacheGeneration))
                put("isolatedCacheDirectoryName", JsonPrimitive(snapshot.isolatedCacheDirectoryName))
                if (snapshot.lastRecoveryDurationMs != null) {
                    // The recovery duration is published under a different key name from the
                    // snapshot field.
                    put("measuredRecoveryMs", JsonPrimitive(snapshot.lastRecoveryDurationMs))
                }
            }
            
            // The status returned is the control plane's own 2xx status, not a fixed 200.
            CustomerAccessDiagnostics.response(this, cpResponse.status)
            response.header(HttpHeaders.CacheControl, "no-store")
            respondText(
                text = Json.encodeToString(JsonObject.serializer(), enrichedResponse),
                contentType = ContentType.Application.Json,
                status = HttpStatusCode.fromValue(cpResponse.status),
            )
        }
    }
}
