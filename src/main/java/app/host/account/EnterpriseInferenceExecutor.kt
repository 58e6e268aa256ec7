/*
 * Runs tenant chat-completion inference against a dedicated Qwen process supervisor or a Microsoft
 * Foundry deployment, and probes Foundry deployments for reachability. executeWithPolicy bounds
 * the whole call with one coroutine timeout and passes the policy's provider through
 * normalizeEnterpriseProvider. dispatchProviderInference then picks the provider branch, and after
 * a typed runtime failure one approved fallback provider may be tried. Foundry calls resolve a
 * credential, build the URL and auth headers with the companion helpers, and then stream SSE
 * through the injected transport. Failures surface as EnterpriseRuntimeExecutionException carrying
 * an HTTP-style status and a code, and the injected monotonic clock drives the Foundry latency
 * figures.
 */
package app.host.account

import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The transport and the clock default to real HTTP and System.nanoTime. Supplying other ones lets
 * the Foundry paths run without a network and with controlled latency readings.
 */
class EnterpriseInferenceExecutor(
    val qwenSupervisor: EnterpriseQwenProcessSupervisor,
    private val foundryTransport: EnterpriseFoundryHttpTransport = RealEnterpriseFoundryHttpTransport(),
    private val monotonicNanos: () -> Long = System::nanoTime
) {

    /** True when a custom test transport replaces the real Foundry HTTP transport. */
    fun hasCustomFoundryTransport(): Boolean = foundryTransport.isCustomTestTransport

    /**
     * Maps every outcome to a result instead of throwing. A blank endpoint or credential is
     * blocked with zero latency before any network call. A 2xx status yields VALIDATED, and any
     * other status or any exception yields a blocked result with a code.
     */
    fun validateFoundryDeployment(target: EnterpriseFoundryDeploymentTarget, timeoutMs: Int = 5000): EnterpriseFoundryValidationResult {
        val resolvedCredential = resolveFoundryCredential(target)
        if (target.endpointUrl.isBlank() || resolvedCredential.isNullOrBlank()) {
            return EnterpriseFoundryValidationResult(target.deploymentId, "BLOCKED_NO_LIVE_PROVIDER_ACCESS", false, 0, "FOUNDRY_PROVIDER_UNAVAILABLE", "Microsoft Foundry endpoint or credential is not configured on this host.")
        }
        val url = buildFoundryChatCompletionsUrl(target)
        // Only the real transport gets endpoint URL vetting, and a rejection becomes a blocked
        // result that keeps the exception's code. With a custom transport the built URL is used
        // unchecked.
        if (!foundryTransport.isCustomTestTransport) {
            try {
                RealEnterpriseFoundryHttpTransport.validateSafeFoundryEndpointUrl(url)
            } catch (ex: EnterpriseRuntimeExecutionException) {
                return EnterpriseFoundryValidationResult(target.deploymentId, "BLOCKED_NO_LIVE_PROVIDER_ACCESS", false, 0, ex.code, ex.message)
            }
        }
        val headers = buildFoundryAuthHeaders(resolvedCredential)
        // A one-token, non-streaming request keeps the probe minimal. Only the status code is used
        // later, and the response body is discarded.
        val ping = buildJsonObject {
            put("model", target.modelId)
            put("stream", false)
            put("max_tokens", 1)
            put("messages", JsonArray(listOf(buildJsonObject {
                put("role", "user")
                put("content", "ping")
            })))
        }.toString()
        val start = monotonicNanos()
        return try {
            val (code, _) = foundryTransport.executeValidationPing(url, headers, ping, timeoutMs)
            // Nanoseconds become milliseconds, floored at 1. A probe taking 400_000 ns divides to
            // 0 and reports 1, so a probe that reached the transport never shows the zero used by
            // the unconfigured early return.
            val latency = ((monotonicNanos() - start) / 1_000_000L).coerceAtLeast(1L)
            if (code in 200..299) {
                EnterpriseFoundryValidationResult(target.deploymentId, "VALIDATED", true, latency)
            } else {
                EnterpriseFoundryValidationResult(target.deploymentId, "BLOCKED_NO_LIVE_PROVIDER_ACCESS", false, latency, "FOUNDRY_PROVIDER_HTTP_$code", "Microsoft Foundry deployment returned HTTP $code during validation probe.")
            }
        } catch (ex: EnterpriseRuntimeExecutionException) {
            // The typed exception is caught first so its own code survives. Any other exception
            // falls to the generic branch below with a fixed unreachable message.
            val latency = ((monotonicNanos() - start) / 1_000_000L).coerceAtLeast(1L)
            EnterpriseFoundryValidationResult(target.deploymentId, "BLOCKED_NO_LIVE_PROVIDER_ACCESS", false, latency, ex.code, ex.message)
        } catch (ex: Exception) {
            val latency = ((monotonicNanos() - start) / 1_000_000L).coerceAtLeast(1L)
            EnterpriseFoundryValidationResult(target.deploymentId, "BLOCKED_NO_LIVE_PROVIDER_ACCESS", false, latency, "FOUNDRY_PROVIDER_UNAVAILABLE", "Microsoft Foundry endpoint is unreachable.")
        }
    }

    /**
     * Unlike validation, this throws on every failure and blocks the calling thread while reading
     * the stream. The policy path runs it on Dispatchers.IO.
     */
    fun executeFoundryStreamingInference(
        tenantId: String,
        target: EnterpriseFoundryDeploymentTarget,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int = 128,
        temperature: Double = 0.2,
        timeoutMs: Int = 30_000
    ): EnterpriseStreamingInferenceResult {
        val resolvedCredential = resolveFoundryCredential(target)
        if (target.endpointUrl.isBlank() || resolvedCredential.isNullOrBlank()) {
            throw EnterpriseRuntimeExecutionException(503, "FOUNDRY_PROVIDER_UNAVAILABLE", "BLOCKED_NO_LIVE_PROVIDER_ACCESS: Microsoft Foundry endpoint or API credential is not configured for deployment ${target.deploymentId}.")
        }
        val url = buildFoundryChatCompletionsUrl(target)
        val headers = buildFoundryAuthHeaders(resolvedCredential)
        val body = buildJsonObject {
            put("model", target.modelId)
            put("stream", true)
            // maxTokens is clamped to 1..4096, so 0 becomes 1 and 10000 becomes 4096.
            // include_usage asks the stream to report token usage for the parsed counts.
            put("max_tokens", maxTokens.coerceIn(1, 4096))
            put("temperature", temperature)
            put("stream_options", buildJsonObject { put("include_usage", true) })
            put("messages", JsonArray(messages.map { buildJsonObject { put("role", it.role); put("content", it.content) } }))
        }.toString()
        val startNanos = monotonicNanos()
        val parsed = try {
            val reader = foundryTransport.openStreamingChatCompletion(url, headers, body, timeoutMs)
            // use closes the reader even when parsing throws. The last argument is the total
            // prompt character count, so messages of 10 and 25 characters pass 35.
            reader.use {
                parseSseChatCompletionStream(reader, startNanos, monotonicNanos, messages.sumOf { it.content.length })
            }
        } catch (ex: EnterpriseRuntimeExecutionException) {
            // Rethrown unchanged so the generic handler below cannot rewrap an already classified
            // failure.
            throw ex
        } catch (ex: SocketTimeoutException) {
            throw EnterpriseRuntimeExecutionException(504, "AGENT_EXECUTION_TIMEOUT", "Agent runtime inference timed out after ${timeoutMs}ms.")
        } catch (ex: Exception) {
            // A timeout wrapped inside another exception still maps to 504 rather than 503.
            if (ex.cause is SocketTimeoutException) {
                throw EnterpriseRuntimeExecutionException(504, "AGENT_EXECUTION_TIMEOUT", "Agent runtime inference timed out after ${timeoutMs}ms.")
            }
            throw EnterpriseRuntimeExecutionException(503, "FOUNDRY_PROVIDER_UNAVAILABLE", "BLOCKED_NO_LIVE_PROVIDER_ACCESS: Microsoft Foundry streaming request failed (${ex.message ?: "network error"}).")
        }
        // executionProvenance marks the result as coming from the live Foundry SSE path, and the
        // provider name is fixed to MICROSOFT_FOUNDRY.
        return EnterpriseStreamingInferenceResult(
            tenantId, "MICROSOFT_FOUNDRY", target.modelId, target.modelVersion, target.deploymentId,
            parsed.generatedText, parsed.promptTokens, parsed.completionTokens, parsed.totalTokens, parsed.cachedTokens,
            parsed.ttftMs, parsed.totalLatencyMs, 0L, parsed.tokensPerSecond, null, null, null,
            executionProvenance = "LIVE_MICROSOFT_FOUNDRY_SSE_RUNTIME"
        )
    }

    suspend fun executeWithPolicy(
        policy: ResolvedEnterpriseModelPolicy,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int = 128,
        temperature: Double = 0.2,
        timeoutMs: Long = 30_000L
    ): EnterpriseStreamingInferenceResult {
        // The caller's timeout is clamped to 10..120000 ms, so 5 becomes 10 and 300_000 becomes
        // 120_000.
        val bounded = timeoutMs.coerceIn(10L, 120_000L)
        val start = System.currentTimeMillis()
        val result = try {
            withTimeout(bounded) {
                // yield checks for cancellation before any provider work starts.
                yield()
                val primaryProvider = normalizeEnterpriseProvider(policy.resolvedProvider)
                try {
                    dispatchProviderInference(
                        provider = primaryProvider,
                        policy = policy,
                        messages = messages,
                        maxTokens = maxTokens,
                        temperature = temperature,
                        modelIdOverride = null,
                        effectiveTimeoutMs = bounded
                    )
                } catch (primaryFailure: EnterpriseRuntimeExecutionException) {
                    // Only an approved, different, known provider may serve as fallback.
                    val fallbackProvider = policy.approvedFallbackProvider?.takeIf { it.isNotBlank() }
                    // Fallback runs only when the policy allows it and names a non-blank fallback
                    // provider. Otherwise the original failure propagates unchanged.
                    if (!policy.automaticFallbackAllowed || fallbackProvider == null) {
                        throw primaryFailure
                    }
                    val fallbackNormalized = normalizeEnterpriseProvider(fallbackProvider)
                    // After normalization the fallback must differ from the primary and be one of
                    // the two supported providers, so the same provider is never retried.
                    if (fallbackNormalized == primaryProvider) {
                        throw primaryFailure
                    }
                    if (fallbackNormalized !in setOf("QWEN_DEDICATED", "MICROSOFT_FOUNDRY")) {
                        throw primaryFailure
                    }
                    // The fallback gets the approved fallback model id and the same bounded
                    // timeout. Both attempts share the single withTimeout block, so their combined
                    // time is still capped at bounded.
                    val fallbackResult = dispatchProviderInference(
                        provider = fallbackNormalized,
                        policy = policy,
                        messages = messages,
                        maxTokens = maxTokens,
                        temperature = temperature,
                        modelIdOverride = policy.approvedFallbackModelId,
                        effectiveTimeoutMs = bounded
                    )
                    // fallbackReason records the primary failure's code and message, with the
                    // Foundry target credential passed to scrubRuntimeSecrets for removal.
                    fallbackResult.copy(
                        fallbackUsed = true,
                        fallbackReason = EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(
                            "${primaryFailure.code}: ${primaryFailure.message}",
                            listOfNotNull(policy.foundryTarget?.credential)
                        )
                    )
                }
            }
        } catch (ex: TimeoutCancellationException) {
            // The coroutine timeout becomes a typed 504, so callers see one exception type for
            // every failure.
            throw EnterpriseRuntimeExecutionException(504, "AGENT_EXECUTION_TIMEOUT", "Agent runtime inference exceeded timeout ceiling of ${bounded}ms.")
        }
        val elapsed = System.currentTimeMillis() - start
        // A completed result is still rejected when wall-clock time or the provider's reported
        // totalLatencyMs exceeds bounded. With bounded at 30_000, a result reporting 30_001 ms
        // fails.
        if (elapsed > bounded || result.totalLatencyMs > bounded) {
            throw EnterpriseRuntimeExecutionException(504, "AGENT_EXECUTION_TIMEOUT", "Agent runtime inference exceeded timeout ceiling of ${bounded}ms.")
        }
        return result
    }

    /**
     * Accepts only the two provider names. Any other value is refused with 403 and names the
     * policy's unnormalized provider.
     */
    private suspend fun dispatchProviderInference(
        provider: String,
        policy: ResolvedEnterpriseModelPolicy,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double,
        modelIdOverride: String?,
        effectiveTimeoutMs: Long
    ): EnterpriseStreamingInferenceResult = when (provider) {
        "QWEN_DEDICATED" -> {
            // The spec comes from the policy, or else from the supervisor's current spec for the
            // tenant. The model id comes from the override, then the resolved id, then the spec's
            // id. A blank resolved version keeps the spec's version, and the request timeout
            // becomes the bounded value.
            val baseSpec = policy.qwenSpec ?: qwenSupervisor.currentSpec(policy.tenantId)
            val specForRequest = baseSpec.copy(
                tenantId = policy.tenantId,
                activeModelId = modelIdOverride ?: policy.resolvedModelId.ifBlank { baseSpec.activeModelId },
                activeModelVersion = policy.resolvedModelVersion.ifBlank { baseSpec.activeModelVersion },
                requestTimeoutMs = effectiveTimeoutMs
            )
            qwenSupervisor.executeStreamingInference(
                tenantId = policy.tenantId,
                messages = messages,
                maxTokens = maxTokens,
                temperature = temperature,
                specOverride = specForRequest
            )
        }
        "MICROSOFT_FOUNDRY" -> {
            // Without a configured target, a target is synthesized from the
            // COLTER_FOUNDRY_ENDPOINT variable and no credential field is set. If that variable is
            // unset, the endpoint is blank and the streaming call throws 503.
            val baseTarget = policy.foundryTarget ?: EnterpriseFoundryDeploymentTarget(
                deploymentId = policy.resolvedDeploymentId ?: "foundry-unconfigured",
                endpointUrl = System.getenv("COLTER_FOUNDRY_ENDPOINT").orEmpty(),
                deploymentName = modelIdOverride ?: policy.resolvedModelId,
                modelId = modelIdOverride ?: policy.resolvedModelId,
                modelVersion = policy.resolvedModelVersion
            )
            // An override replaces only modelId. A configured target keeps its deploymentName, so
            // the URL still addresses that deployment.
            val target = baseTarget.copy(modelId = modelIdOverride ?: baseTarget.modelId)
            // Moves the blocking HTTP read off the caller's dispatcher.
            withContext(Dispatchers.IO) {
                // The Long timeout is clamped into Int range before conversion. bounded never
                // exceeds 120000, so it is passed through unchanged.
                executeFoundryStreamingInference(
                    tenantId = policy.tenantId,
                    target = target,
                    messages = messages,
                    maxTokens = maxTokens,
                    temperature = temperature,
                    timeoutMs = effectiveTimeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
                )
            }
        }
        else -> throw EnterpriseRuntimeExecutionException(403, "UNAPPROVED_MODEL_PROVIDER", "Provider '${policy.resolvedProvider}' is not an authorised enterprise model provider.")
    }

    companion object {
        /**
         * An explicit credential wins. Customer-connected targets never fall back to environment
         * keys. Managed targets get an environment key only when their endpoint matches the
         * managed one, and null is returned in every other case.
         */
        fun resolveFoundryCredential(target: EnterpriseFoundryDeploymentTarget): String? {
            if (!target.credential.isNullOrBlank()) return target.credential
            if (target.commercialMode.equals("CUSTOMER_CONNECTED_FOUNDRY", ignoreCase = true)) {
                return null
            }
            val managedEndpoint = System.getenv("COLTER_FOUNDRY_ENDPOINT")?.trim()?.trimEnd('/')
            // Both endpoints are trimmed and lose trailing slashes, and the comparison ignores
            // case. A target endpoint differing only by a final slash or letter case still
            // matches.
            val targetEndpoint = target.endpointUrl.trim().trimEnd('/')
            if (target.commercialMode.equals("COLTER_MANAGED_FOUNDRY", ignoreCase = true) &&
                !managedEndpoint.isNullOrBlank() && targetEndpoint.equals(managedEndpoint, ignoreCase = true)
            ) {
                // COLTER_FOUNDRY_API_KEY is tried first, then AZURE_OPENAI_API_KEY, and blank
                // values are skipped.
                return System.getenv("COLTER_FOUNDRY_API_KEY")?.takeIf { it.isNotBlank() }
                    ?: System.getenv("AZURE_OPENAI_API_KEY")?.takeIf { it.isNotBlank() }
            }
            return null
        }

        fun buildFoundryChatCompletionsUrl(target: EnterpriseFoundryDeploymentTarget): String {
            val base = target.endpointUrl.trim().trimEnd('/')
            return when {
                // The check ignores the query string so a URL with query parameters is still
                // recognized. An existing api-version is kept, and otherwise one is appended with
                // ? or &, whichever fits.
                base.substringBefore('?').endsWith("/chat/completions") ->
                    if (base.contains("api-version=")) base else "$base${if ('?' in base) '&' else '?'}api-version=${target.apiVersion}"
                // A base ending in /models only needs the chat completions path and the
                // api-version added.
                base.endsWith("/models") ->
                    "$base/chat/completions?api-version=${target.apiVersion}"
                else -> {
                    // Otherwise the deployment path is used with the name URL-encoded, so a space
                    // becomes a plus sign.
                    val safeName = URLEncoder.encode(target.deploymentName, StandardCharsets.UTF_8)
                    "$base/openai/deployments/$safeName/chat/completions?api-version=${target.apiVersion}"
                }
            }
        }

        /**
         * A value starting with Bearer, in any letter case, becomes a normalized Authorization
         * header. drop(7) removes the prefix, so " bearer  abc " becomes "Bearer abc". Anything
         * else is sent trimmed in the api-key header.
         */
        fun buildFoundryAuthHeaders(credential: String): Map<String, String> {
            val trimmed = credential.trim()
            return when {
                trimmed.startsWith("Bearer ", ignoreCase = true) ->
                    mapOf("Authorization" to "Bearer ${trimmed.drop(7).trim()}")
                else -> mapOf("api-key" to trimmed)
            }
        }
    }
}
