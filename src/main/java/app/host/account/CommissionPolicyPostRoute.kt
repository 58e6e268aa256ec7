/*
 * Accepts a POST, screens it with the AI payout-decision check, takes the canonical JSON body,
 * clears the coordinator's workspace context state and forwards the body string unchanged to the
 * commission-policy path.
 */
package app.host.account

import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal class CommissionPolicyPostRoute(
    private val coordinator: AccountAuthCoordinator,
) {
    suspend operator fun invoke(context: RoutingContext): Unit = context.run post@{
        // Checked once before reading the body and again with the parsed JSON object.
        if (rejectAiPayoutDecision(call, null)) return@post
        val body = canonicalAssessmentPortalJsonBody(call) ?: return@post
        // Invalid JSON or a non-object body becomes null instead of an exception, and the
        // forwarded body stays the raw string.
        val parsedObj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        if (rejectAiPayoutDecision(call, parsedObj)) return@post
        coordinator.invalidateWorkspaceContextState()
        forwardAssessmentPortalRequest(
            call,
            coordinator,
            AssessmentPortalProxyMethod.POST,
            "/hq/marketplace-commerce/commission-policy",
            true,
            body,
        )
    }
}
