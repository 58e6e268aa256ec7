package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Which model definition produced an executive answer, and whether the host verified it. */
@Serializable
data class ExecutiveModelIdentity(
    val definitionId: String,
    val provider: String,
    val modelId: String? = null,
    val version: String? = null,
    val verified: Boolean = false,
)
