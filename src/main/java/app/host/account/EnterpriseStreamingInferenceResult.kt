/*
 * Holds one serializable result of a streamed inference call, with token counts, latency timings,
 * optional process and cache details, and fallback status.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; with default kotlinx settings, fields equal to
 * their defaults are also omitted when encoding.
 */
@Serializable
data class EnterpriseStreamingInferenceResult(
  val tenantId: String,
  val provider: String,
  val modelId: String,
  val modelVersion: String,
  val deploymentId: String? = null,
  val generatedText: String,
  val promptTokens: Int,
  val completionTokens: Int,
  val totalTokens: Int,
  val cachedTokens: Int = 0,
  val ttftMs: Long,
  val totalLatencyMs: Long,
  val queueWaitMs: Long,
  val tokensPerSecond: Double,
  val servingPid: Long? = null,
  val rssMemoryMb: Double? = null,
  val cacheGeneration: Long? = null,
  val fallbackUsed: Boolean = false,
  val fallbackReason: String? = null,
  val executionProvenance: String = "LIVE_QWEN_SSE_RUNTIME",
)
