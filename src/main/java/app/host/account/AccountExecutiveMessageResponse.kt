/*
 * Holds one executive message exchange as serializable data: the prompt, the reply, the model that
 * produced it, whether that model ran locally, and the creation time.
 */
package app.host.account

import kotlinx.serialization.Serializable

/**
 * Encoded input that lacks the last four fields still decodes, taking schemaVersion 1 and null for
 * the rest.
 */
@Serializable
data class AccountExecutiveMessageResponse(
    val messageId: String,
    val tenantId: String,
    val executiveId: String,
    val executiveName: String,
    val executiveTitle: String,
    val subjectKey: String,
    val prompt: String,
    val response: String,
    val modelProvider: String,
    val modelId: String,
    val modelName: String,
    val localModel: Boolean,
    val createdAtMillis: Long,
    val schemaVersion: Int = 1,
    val invocationKey: String? = null,
    val executionKind: String? = null,
    val accountId: String? = null,
)
