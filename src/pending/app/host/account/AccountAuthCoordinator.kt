package app.host.account

import app.host.persistence.Database

import java.io.BufferedReader
import java.lang.reflect.Field
import java.net.URI
import kotlin.math.ceil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val ALLOWED_BILLING_CHECKOUT_HOSTS: Set<String> = setOf(
    "checkout.revolut.com",
    "sandbox-checkout.revolut.com",
    "vendor-portal.example",
    "checkout.paddle.com",
    "sandbox-checkout.paddle.com",
    "checkout.paddle.test",
    "sandbox-checkout.paddle.test",
)

/**
 * Returns the trimmed input unchanged once it passes the checks. Blank input, an unparsable URI, a
 * non-https scheme, user info, a fragment, or a host that is not allowlisted each throw
 * IllegalArgumentException.
 */
internal fun validateAllowedBillingCheckoutUrl(rawUrl: String): String {
    val trimmed = rawUrl.trim()
    if (trimmed.isEmpty()) {
        throw IllegalArgumentException("checkoutUrl must not be blank")
    }
    val uri = try {
        URI(trimmed)
    } catch (ex: Exception) {
        throw IllegalArgumentException("checkoutUrl is not a valid URI", ex)
    }
    // A URI with no scheme has a null scheme, and that fails this check as well.
    if (!uri.scheme.equals("https", ignoreCase = true)) {
        throw IllegalArgumentException("checkoutUrl must use https")
    }
    if (uri.rawUserInfo != null) {
        throw IllegalArgumentException("checkoutUrl must not contain userInfo")
    }
    if (uri.rawFragment != null) {
        throw IllegalArgumentException("checkoutUrl must not contain a fragment")
    }
    // The host is lower-cased and trailing dots are removed before the lookup, so
    // "Checkout.Paddle.com." matches "checkout.paddle.com".
    val host = uri.host?.lowercase()?.trimEnd('.') ?: throw IllegalArgumentException("checkoutUrl must include a host")
    if (host !in ALLOWED_BILLING_CHECKOUT_HOSTS) {
        throw IllegalArgumentException("checkoutUrl host '$host' is not on the approved checkout allowlist")
    }
    return trimmed
}

internal fun String.isSafeAssessmentPortalSegment(): Boolean {
    // Accepts 1..255 characters that start with a letter or digit and contain only letters,
    // digits, '-', '_' or '.'; isLetterOrDigit also admits non-ASCII letters.
    if (this.isEmpty() || this.length >= 256) {
        return false
    }
    if (!this.first().isLetterOrDigit()) {
        return false
    }
    return this.all { ch -> ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == '.' }
}

// The repository keeps its database private, so it is read reflectively.
private val hostedAssessmentAnchorDatabaseField: Field by lazy {
    // The field is looked up once, on first use; renaming the private field breaks every call
    // below at runtime.
    HostedAssessmentPortalSessionAnchorRepository::class.java
        .getDeclaredField("database")
        .apply { isAccessible = true }
}

private fun HostedAssessmentPortalSessionAnchorRepository.anchorDatabase(): Database =
    hostedAssessmentAnchorDatabaseField.get(this) as Database

/**
 * Marks every anchor for the account within the organisation as REVOKED, whatever its current
 * status.
 */
internal fun HostedAssessmentPortalSessionAnchorRepository.revokeForAccountInOrganisation(
    accountId: String,
    organisationContext: String,
    updatedAtMillis: Long,
) {
    anchorDatabase().transaction { connection ->
        connection.prepareStatement(
            """
            UPDATE hosted_assessment_portal_session_anchor
            SET status = ?, updated_at = ?
            WHERE account_id = ? AND organisation_context = ?
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, "REVOKED")
            statement.setLong(2, updatedAtMillis)
            statement.setString(3, accountId)
            statement.setString(4, organisationContext)
            statement.executeUpdate()
        }
    }
}

/**
 * Sets the expiry time of ACTIVE anchors to 0 while leaving their status unchanged; anchors in any
 * other status are not touched.
 */
internal fun HostedAssessmentPortalSessionAnchorRepository.expireActiveForOrganisation(
    organisationContext: String,
    updatedAtMillis: Long,
) {
    anchorDatabase().transaction { connection ->
        connection.prepareStatement(
            """
            UPDATE hosted_assessment_portal_session_anchor
            SET anchor_expires_at = 0, updated_at = ?
            WHERE organisation_context = ? AND status = ?
            """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, updatedAtMillis)
            statement.setString(2, organisationContext)
            statement.setString(3, "ACTIVE")
            statement.executeUpdate()
        }
    }
}

// ============================================================================
// SSE stream parser
// ============================================================================

internal fun parseSseChatCompletionStream(
    reader: BufferedReader,
    startNanos: Long,
    monotonicNanos: () -> Long,
    fallbackPromptChars: Int = 0,
): ParsedSseChatStream {
    val contentBuilder = StringBuilder()
    var firstTokenNanos: Long? = null
    var promptTokens = 0
    var completionTokens = 0
    var totalTokens = 0
    var cachedTokens = 0
    var chunkCount = 0
    var line: String?
    while (reader.readLine().also { line = it } != null) {
        val raw = line!!.trim()
        if (!raw.startsWith("data:")) continue
        val data = raw.removePrefix("data:").trim()
        // Blank data lines are skipped; the [DONE] marker ends reading even if more lines follow.
        if (data.isEmpty() || data == "[DONE]") {
            if (data == "[DONE]") break
            continue
        }
        // Lines whose payload is not a JSON object are skipped rather than failing the whole
        // stream.
        val obj = runCatching { Json.parseToJsonElement(data).jsonObject }.getOrNull() ?: continue
        val choices = obj["choices"] as? JsonArray
        if (!choices.isNullOrEmpty()) {
            val choice = choices[0] as? JsonObject
            val deltaObj = choice?.get("delta") as? JsonObject
            val messageObj = choice?.get("message") as? JsonObject
            // Content is taken from delta.content, then delta.reasoning_content, then
            // message.content; only the first non-null one counts per chunk, and only the first
            // choice is read.
            val contentDelta = deltaObj?.get("content")?.jsonPrimitive?.contentOrNull
                ?: deltaObj?.get("reasoning_content")?.jsonPrimitive?.contentOrNull
                ?: messageObj?.get("content")?.jsonPrimitive?.contentOrNull
            if (!contentDelta.isNullOrEmpty()) {
                // The first-token timestamp is set once, on the first chunk that carries non-empty
                // content.
                if (firstTokenNanos == null) {
                    firstTokenNanos = monotonicNanos()
                }
                contentBuilder.append(contentDelta)
                chunkCount += 1
            }
        }
        val usage = obj["usage"] as? JsonObject
        if (usage != null) {
            // Only positive usage values overwrite the counters, so a later chunk reporting 0
            // cannot erase an earlier real count; the last positive value wins.
            usage["prompt_tokens"]?.jsonPrimitive?.intOrNull?.let { if (it > 0) promptTokens = it }
            usage["completion_tokens"]?.jsonPrimitive?.intOrNull?.let { if (it > 0) completionTokens = it }
            usage["total_tokens"]?.jsonPrimitive?.intOrNull?.let { if (it > 0) totalTokens = it }
            (usage["prompt_tokens_details"] as? JsonObject)?.let { details ->
                details["cached_tokens"]?.jsonPrimitive?.intOrNull?.let { if (it >= 0) cachedTokens = it }
            }
        }
    }
    val endNanos = monotonicNanos()
    // Latency is floored at 1 ms so the tokens-per-second division below never divides by zero;
    // e.g. a 0.4 ms stream still reports 1 ms.
    val totalLatencyMs = ((endNanos - startNanos) / 1_000_000L).coerceAtLeast(1L)
    // Time to first token is clamped into 1..totalLatencyMs, and a stream that never produced
    // content reports the whole latency as its time to first token.
    val ttftMs = firstTokenNanos?.let { ((it - startNanos) / 1_000_000L).coerceIn(1L, totalLatencyMs) }
        ?: totalLatencyMs

    val generated = contentBuilder.toString()
    // With no usage block, prompt tokens are estimated as about four characters per token, rounded
    // up: 10 chars gives (10 + 3) / 4 = 3, and 0 chars still gives 1.
    if (promptTokens <= 0) promptTokens = maxOf(1, (fallbackPromptChars + 3) / 4)
    if (completionTokens <= 0) {
        // Without reported usage, completion tokens are the larger of the content chunk count and
        // the whitespace-separated word count, and never below 1.
        val tokenCandidate = generated.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        completionTokens = maxOf(1, maxOf(chunkCount, tokenCandidate.size))
    }
    // A reported total is kept as given even if it differs from prompt plus completion; the sum is
    // only used when no positive total arrived.
    if (totalTokens <= 0) totalTokens = promptTokens + completionTokens
    // Rounds to two decimals by scaling by 100 before Math.round; e.g. 37 tokens over 1200 ms
    // gives 30.8333, reported as 30.83.
    val tokensPerSecond = ((completionTokens * 1000.0 / totalLatencyMs) * 100.0).let { Math.round(it) / 100.0 }

    return ParsedSseChatStream(
        generated = generated,
        promptTokens = promptTokens,
        completionTokens = completionTokens,
        totalTokens = totalTokens,
        cachedPromptTokens = cachedTokens,
        ttftMs = ttftMs,
        totalLatencyMs = totalLatencyMs,
        tokensPerSecond = tokensPerSecond,
    )
}

// ============================================================================
// Enterprise routing resolution
// ============================================================================

internal fun normalizeEnterpriseProvider(raw: String?): String {
    // Aliases collapse to two canonical names; any other value is returned trimmed and
    // upper-cased, and null becomes an empty string.
    return when (raw?.trim()?.uppercase()) {
        "MICROSOFT_FOUNDRY", "FOUNDRY", "AZURE_AI_FOUNDRY", "AZURE_FOUNDRY" -> "MICROSOFT_FOUNDRY"
        "QWEN_DEDICATED", "QWEN", "DEDICATED_QWEN", "COLTER_QWEN", "LOCAL_QWEN" -> "QWEN_DEDICATED"
        else -> raw?.trim()?.uppercase().orEmpty()
    }
}

internal fun parseEnterpriseQwenSpecFromJson(
    tenantId: String,
    jsonObj: JsonObject,
    fallback: EnterpriseQwenRuntimeConfigSpec = EnterpriseQwenRuntimeConfigSpec(tenantId = tenantId),
): EnterpriseQwenRuntimeConfigSpec {
    // The runtime block may be nested under qwenRuntime or runtimeConfig; otherwise top-level keys
    // are read directly.
    val runtime = jsonObj["qwenRuntime"] as? JsonObject
        ?: jsonObj["runtimeConfig"] as? JsonObject
        ?: jsonObj
    val activeModelId = runtime["activeModelId"]?.jsonPrimitive?.contentOrNull
        ?: runtime["modelId"]?.jsonPrimitive?.contentOrNull
        ?: fallback.activeModelId
    val activeModelVersion = runtime["activeModelVersion"]?.jsonPrimitive?.contentOrNull
        ?: runtime["modelVersion"]?.jsonPrimitive?.contentOrNull
        ?: fallback.activeModelVersion
    val previousModelVersion = runtime["previousModelVersion"]?.jsonPrimitive?.contentOrNull
        ?: fallback.previousModelVersion
    val allocatedConcurrencySlots = runtime["allocatedConcurrencySlots"]?.jsonPrimitive?.intOrNull
        ?: runtime["concurrencyLimit"]?.jsonPrimitive?.intOrNull
        ?: fallback.allocatedConcurrencySlots
    val maxQueueDepth = runtime["maxQueueDepth"]?.jsonPrimitive?.intOrNull
        ?: runtime["queueLimit"]?.jsonPrimitive?.intOrNull
        ?: fallback.maxQueueDepth
    val maxContextTokens = runtime["maxContextTokens"]?.jsonPrimitive?.intOrNull
        ?: fallback.maxContextTokens
    val maxOutputTokens = runtime["maxOutputTokens"]?.jsonPrimitive?.intOrNull
        ?: fallback.maxOutputTokens
    // Every numeric limit is clamped, including values taken from the fallback spec; e.g. a
    // concurrency of 0 becomes 1 and a context of 200000 becomes 131072.
    return fallback.copy(
        tenantId = tenantId,
        activeModelId = activeModelId,
        activeModelVersion = activeModelVersion,
        previousModelVersion = previousModelVersion,
        allocatedConcurrencySlots = allocatedConcurrencySlots.coerceIn(1, 256),
        maxQueueDepth = maxQueueDepth.coerceIn(1, 2048),
        maxContextTokens = maxContextTokens.coerceIn(512, 131072),
        maxOutputTokens = maxOutputTokens.coerceIn(1, 8192),
    )
}

internal fun parseResolvedEnterpriseModelPolicy(
    tenantId: String,
    rawBody: String,
    defaultSpec: EnterpriseQwenRuntimeConfigSpec = EnterpriseQwenRuntimeConfigSpec(tenantId),
): ResolvedEnterpriseModelPolicy? {
    // A body that is not a JSON object yields null instead of throwing.
    val root = runCatching { Json.parseToJsonElement(rawBody).jsonObject }.getOrNull() ?: return null
    // The policy may sit under resolvedPolicy or modelPolicy, or the root object itself is treated
    // as the policy.
    val policy = (root["resolvedPolicy"] as? JsonObject)
        ?: (root["modelPolicy"] as? JsonObject)
        ?: root
    // The first present provider key wins, in this order; with none of them the whole policy is
    // rejected with null.
    val provider = policy["effectiveProvider"]?.jsonPrimitive?.contentOrNull
        ?: policy["resolvedProvider"]?.jsonPrimitive?.contentOrNull
        ?: policy["selectedProvider"]?.jsonPrimitive?.contentOrNull
        ?: policy["provider"]?.jsonPrimitive?.contentOrNull
        ?: policy["defaultProvider"]?.jsonPrimitive?.contentOrNull
        ?: return null
    val modelId = policy["effectiveModelId"]?.jsonPrimitive?.contentOrNull
        ?: policy["resolvedModelId"]?.jsonPrimitive?.contentOrNull
        ?: policy["selectedModelId"]?.jsonPrimitive?.contentOrNull
        ?: policy["modelId"]?.jsonPrimitive?.contentOrNull
        ?: policy["defaultModelId"]?.jsonPrimitive?.contentOrNull
        ?: defaultSpec.activeModelId
    val modelVersion = policy["resolvedModelVersion"]?.jsonPrimitive?.contentOrNull
        ?: policy["effectiveModelVersion"]?.jsonPrimitive?.contentOrNull
        ?: policy["selectedModelVersion"]?.jsonPrimitive?.contentOrNull
        ?: policy["modelVersion"]?.jsonPrimitive?.contentOrNull
        ?: defaultSpec.activeModelVersion
    val runtimeOrDeploymentId = policy["runtimeOrDeploymentId"]?.jsonPrimitive?.contentOrNull
        ?: policy["resolvedDeploymentId"]?.jsonPrimitive?.contentOrNull
        ?: policy["foundryDeploymentId"]?.jsonPrimitive?.contentOrNull
        ?: policy["deploymentId"]?.jsonPrimitive?.contentOrNull
    // Automatic fallback stays off unless one of these keys is present as a boolean.
    val automaticFallbackAllowed = policy["automaticFallbackAllowed"]?.jsonPrimitive?.booleanOrNull
        ?: policy["allowAutomaticFallback"]?.jsonPrimitive?.booleanOrNull
        ?: policy["fallbackAllowed"]?.jsonPrimitive?.booleanOrNull
        ?: false
    val fallbackProvider = policy["approvedFallbackProvider"]?.jsonPrimitive?.contentOrNull
        ?: policy["fallbackProvider"]?.jsonPrimitive?.contentOrNull
    val fallbackModelId = policy["approvedFallbackModelId"]?.jsonPrimitive?.contentOrNull
        ?: policy["fallbackModelId"]?.jsonPrimitive?.contentOrNull
    val foundryDeployment = (policy["foundryDeployment"] as? JsonObject)
        ?: (root["foundryDeployment"] as? JsonObject)
    val endpointUri = foundryDeployment?.get("foundryEndpointUri")?.jsonPrimitive?.contentOrNull
        ?: foundryDeployment?.get("endpointUrl")?.jsonPrimitive?.contentOrNull
        ?: foundryDeployment?.get("endpoint")?.jsonPrimitive?.contentOrNull
        ?: policy["foundryEndpointUri"]?.jsonPrimitive?.contentOrNull
        ?: policy["foundryEndpointUrl"]?.jsonPrimitive?.contentOrNull
        ?: policy["endpointUrl"]?.jsonPrimitive?.contentOrNull
    val apiKey = foundryDeployment?.get("decryptedFoundryApiKey")?.jsonPrimitive?.contentOrNull
        ?: foundryDeployment?.get("decryptedApiKey")?.jsonPrimitive?.contentOrNull
        ?: foundryDeployment?.get("apiKey")?.jsonPrimitive?.contentOrNull
        ?: foundryDeployment?.get("credential")?.jsonPrimitive?.contentOrNull
        ?: policy["decryptedFoundryApiKey"]?.jsonPrimitive?.contentOrNull
        ?: policy["decryptedApiKey"]?.jsonPrimitive?.contentOrNull
        ?: policy["foundryApiKey"]?.jsonPrimitive?.contentOrNull
    // The deployment name falls back to the runtime or deployment id, then to the model id, so it
    // is never null.
    val deploymentName = foundryDeployment?.get("deploymentName")?.jsonPrimitive?.contentOrNull
        ?: policy["foundryDeploymentName"]?.jsonPrimitive?.contentOrNull
        ?: runtimeOrDeploymentId
        ?: modelId
    val commercialMode = foundryDeployment?.get("commercialMode")?.jsonPrimitive?.contentOrNull
        ?: policy["commercialMode"]?.jsonPrimitive?.contentOrNull
        ?: "COLTER_MANAGED_FOUNDRY"
    // A Foundry target is built when an endpoint is present or the provider normalises to
    // MICROSOFT_FOUNDRY; in the latter case a missing endpoint falls back to the
    // COLTER_FOUNDRY_ENDPOINT environment variable, or an empty string if that is unset too.
    val foundryTarget = if (endpointUri.isNullOrBlank() && normalizeEnterpriseProvider(provider) != "MICROSOFT_FOUNDRY") {
        null
    } else {
        EnterpriseFoundryDeploymentTarget(
            deploymentId = runtimeOrDeploymentId ?: deploymentName,
            endpointUri = endpointUri ?: System.getenv("COLTER_FOUNDRY_ENDPOINT").orEmpty(),
            deploymentName = deploymentName,
            modelId = modelId,
            modelVersion = modelVersion,
            apiKey = apiKey,
            commercialMode = commercialMode,
        )
    }
    // Qwen runtime settings are read from the root, not from the nested policy object.
    val qwenSpec = parseEnterpriseQwenSpecFromJson(tenantId, root, defaultSpec)
    return ResolvedEnterpriseModelPolicy(
        tenantId = tenantId,
        effectiveProvider = provider,
        effectiveModelId = modelId,
        effectiveModelVersion = modelVersion,
        runtimeOrDeploymentId = runtimeOrDeploymentId,
        automaticFallbackAllowed = automaticFallbackAllowed,
        approvedFallbackProvider = fallbackProvider,
        approvedFallbackModelId = fallbackModelId,
        foundryDeployment = foundryTarget,
        qwenRuntimeConfig = qwenSpec,
    )
}

internal fun computeEmpiricalPercentileLong(sortedValues: List<Long>, percentile: Int): Long {
    require(sortedValues.isNotEmpty()) { "Cannot compute empirical percentile of an empty sample." }
    // A single-value sample returns that value for every percentile.
    if (sortedValues.size == 1) {
        return sortedValues[0]
    }
    // The percentile is clamped to 1..100, so 0 behaves like p1 and 150 behaves like p100.
    val clamped = percentile.coerceIn(1, 100)
    // Nearest-rank percentile: the rank is ceil(p/100 × n), using a 1-based index. For example,
    // p90 of 10 values is rank 9, which is index 8.
    val rank = ceil(clamped / 100.0 * sortedValues.size.toDouble()).toInt()
    val index = (rank - 1).coerceIn(0, sortedValues.lastIndex)
    return sortedValues[index]
}

internal fun computeEmpiricalPercentileDouble(sortedValues: List<Double>, percentile: Int): Double {
    require(sortedValues.isNotEmpty()) { "Cannot compute empirical percentile of an empty sample." }
    if (sortedValues.size == 1) {
        return sortedValues[0]
    }
    val clamped = percentile.coerceIn(1, 100)
    val rank = ceil(clamped / 100.0 * sortedValues.size.toDouble()).toInt()
    val index = (rank - 1).coerceIn(0, sortedValues.lastIndex)
    // The result is rounded to two decimals, for example 12.345 becomes 12.35; the Long variant is
    // not rounded.
    return (sortedValues[index].let { Math.round(it * 100) / 100.0 })
}
