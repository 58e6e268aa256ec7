/*
 * Holds a chat stream's generated text, token counts, time-to-first-token, latency and
 * tokens-per-second rate.
 */
package app.host.account

internal data class ParsedSseChatStream(
    val generatedText: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
    val cachedTokens: Int,
    val ttftMs: Long,
    val totalLatencyMs: Long,
    val tokensPerSecond: Double,
)
