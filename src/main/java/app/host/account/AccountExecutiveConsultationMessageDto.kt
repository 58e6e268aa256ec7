/*
 * Describes one message in an account's executive consultation as a serializable record that
 * carries tenant, role, content, creation time and optional model details.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * When decoding, fields that have defaults may be missing: the model fields then become null and
 * schemaVersion becomes 1.
 */
@Serializable
data class AccountExecutiveConsultationMessageDto(
    val messageId: String,
    val tenantId: String,
    val accountId: String,
    val executiveId: String,
    val role: String,
    val content: String,
    val createdAtMillis: Long,
    val invocationKey: String? = null,
    val modelProvider: String? = null,
    val modelId: String? = null,
    val modelName: String? = null,
    val executionKind: String? = null,
    val schemaVersion: Int = 1,
)
