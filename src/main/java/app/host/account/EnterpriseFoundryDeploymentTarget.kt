/*
 * Holds one Enterprise Foundry deployment target as a serializable value: endpoint, deployment and
 * model identifiers, API version, an optional credential and a commercial mode, with defaults for
 * the versions and the mode.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Serialization still includes a non-null credential, even though toString shows only whether one
 * is set.
 */
@Serializable
data class EnterpriseFoundryDeploymentTarget(
    val deploymentId: String,
    val endpointUrl: String,
    val deploymentName: String,
    val modelId: String,
    val modelVersion: String = "2024-10-21",
    val apiVersion: String = "2024-10-21",
    val credential: String? = null,
    val commercialMode: String = "COLTER_MANAGED_FOUNDRY",
) {
    // The credential value is never printed; only whether one is set.
    override fun toString(): String =
        "EnterpriseFoundryDeploymentTarget(deploymentId=$deploymentId, endpointUrl=$endpointUrl, " +
            "deploymentName=$deploymentName, modelId=$modelId, modelVersion=$modelVersion, " +
            "apiVersion=$apiVersion, credential=${if (credential.isNullOrEmpty()) "null" else "[REDACTED]"}, " +
            "commercialMode=$commercialMode)"
}
