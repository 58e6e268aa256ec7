/*
 * Holds one tenant's resolved model choice as a serializable value, with fallback permission, the
 * approved fallback target and optional deployment settings.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * When decoding, properties that have defaults may be missing from the input and then take the
 * values given here.
 */
@Suppress("unused")
@Serializable
data class ResolvedEnterpriseModelPolicy(
    val tenantId: String,
    val resolvedProvider: String,
    val resolvedModelId: String,
    val resolvedModelVersion: String = "2026.11-q4_k_m.1",
    val resolvedDeploymentId: String? = null,
    val automaticFallbackAllowed: Boolean = false,
    val approvedFallbackProvider: String? = null,
    val approvedFallbackModelId: String? = null,
    val foundryTarget: EnterpriseFoundryDeploymentTarget? = null,
    val qwenSpec: EnterpriseQwenRuntimeConfigSpec? = null
)
