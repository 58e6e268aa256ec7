/*
 * Serializable record of one deployment check, giving status, reachability, latency and optional
 * failure details.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Both failure fields default to null, so a result can be built without them.
 */
@Serializable
data class EnterpriseFoundryValidationResult(
    val deploymentId: String,
    val status: String,
    val reachable: Boolean,
    val latencyMs: Long,
    val failureCode: String? = null,
    val failureMessage: String? = null,
)
