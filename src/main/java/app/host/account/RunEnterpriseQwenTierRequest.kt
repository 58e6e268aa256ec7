/*
 * Sends one benchmark chat message for a tenant through the supervisor's streaming inference,
 * passing the caller's maxTokens and a fixed 0.1.
 */
package app.host.account

import kotlinx.coroutines.CoroutineScope

/**
 * Concurrency and requestIndex go only into the prompt text, so requests with different indexes in
 * a tier send different messages.
 */
suspend fun CoroutineScope.runEnterpriseQwenTierRequest(
    supervisor: EnterpriseQwenProcessSupervisor,
    tenantId: String,
    concurrency: Int,
    requestIndex: Int,
    maxTokens: Int,
): EnterpriseStreamingInferenceResult = supervisor.executeStreamingInference(
    tenantId,
    listOf(
        EnterpriseQwenChatMessage(
            "user",
            "Enterprise benchmark tier=$concurrency req=$requestIndex: provide a concise 1-sentence operational status check.",
        ),
    ),
    maxTokens,
    0.1,
)
