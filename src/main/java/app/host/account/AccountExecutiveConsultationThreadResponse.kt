/*
 * Serializable view of one consultation thread that pairs tenant, account and executive identity
 * with that thread's message DTOs.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountExecutiveConsultationThreadResponse(
    val tenantId: String,
    val accountId: String,
    val executiveId: String,
    val executiveName: String,
    val executiveTitle: String,
    val messages: List<AccountExecutiveConsultationMessageDto>,
)
