/*
 * Holds one tenant's model runtime settings: the active model and version, an optional previous
 * version, concurrency, queue, token and timeout limits, and executable and model file paths.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Every field but tenantId has a default, so decoded input needs only tenantId.
 * previousModelVersion may be null. The path defaults call EnterpriseQwenProcessSupervisor
 * whenever they are omitted.
 */
@Serializable
data class EnterpriseQwenRuntimeConfigSpec(
    val tenantId: String,
    val activeModelId: String = "qwen2.5-1.5b-instruct-q4_k_m",
    val activeModelVersion: String = "2026.11-q4_k_m.1",
    val previousModelVersion: String? = "2026.10-q4_k_m.0",
    val allocatedConcurrencySlots: Int = 8,
    val maxQueueDepth: Int = 64,
    val maxContextTokens: Int = 4096,
    val maxOutputTokens: Int = 512,
    val requestTimeoutMs: Long = 30_000,
    val binaryPath: String = EnterpriseQwenProcessSupervisor.defaultBinaryPath(),
    val modelPath: String = EnterpriseQwenProcessSupervisor.defaultModelPath(),
)
