/*
 * Serializable message request; an omitted schemaVersion decodes as 1 and an omitted invocationKey
 * as null.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountExecutiveMessageRequest(
    val message: String,
    val schemaVersion: Int = 1,
    val invocationKey: String? = null,
)
