/*
 * Holds one tenant's model-serving state as a plain serializable record; it checks no ranges and
 * no relations between its counts, such as queued requests against maxQueueDepth.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is missing, while omitted fields fall back to their
 * defaults; kotlinx also skips default-valued fields when encoding unless encodeDefaults is
 * enabled.
 */
@Serializable
data class EnterpriseQwenTelemetrySnapshot(
    val tenantId: String,
    val servingPid: Long? = null,
    val listenPort: Int? = null,
    val activeModelId: String,
    val activeModelVersion: String,
    val previousModelVersion: String? = null,
    val processIsolated: Boolean = true,
    val liveHealthStatus: String,
    val rssMemoryMb: Double = 0.0,
    val allocatedConcurrencySlots: Int,
    val maxQueueDepth: Int,
    val activeConcurrentRequests: Int,
    val queuedRequests: Int,
    val cacheGeneration: Long,
    val isolatedCacheDirectoryName: String,
    val lastRecoveryDurationMs: Long? = null,
    val launchCommandFlags: List<String> = emptyList()
)
