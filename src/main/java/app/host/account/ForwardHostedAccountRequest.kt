/*
 * Forwards one account request to the control plane through the coordinator, using either the
 * hosted caller or the local Authorization header, and relays the upstream status, body and
 * content type back to the client. Failures are handed to respondControlPlaneFailure. A 2xx result
 * may instead be replaced by a 403, trigger cache invalidation or anchor revocation, or have
 * runtime secrets scrubbed, in that order. Diagnostics record the status on both the failure and
 * the success paths.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.security.CustomerAccessDiagnostics
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText

// Sends an account request to the control plane, either as the hosted caller or as a local request,
// and then answers the client with the upstream result.
internal suspend fun ApplicationCall.forwardHostedAccountRequest(
    coordinator: AccountAuthCoordinator,
    method: AssessmentPortalProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String? = null,
    idempotencyKey: String? = null,
    invalidateWorkspaceOnSuccess: Boolean = false,
    invalidateTenantAnchorsForTenantId: String? = null,
    revokeTargetAccountAnchorsInTenantId: String? = null,
    enforcePrivateConversationIsolation: Boolean = false,
    scrubRuntimeSecretsInResponse: Boolean = false
) {
    // The diagnostics trace id takes priority over the X-Correlation-Id header. Only the local
    // path uses this value; the hosted path sends caller.correlationId instead.
    val correlationId = CustomerAccessDiagnostics.traceId(this) ?: request.headers["X-Correlation-Id"]
    val result = if (usesHostedAccountBearer(coordinator)) {
        // A null caller returns from the handler at once, before any upstream call is made.
        val caller = resolveHostedAccountCaller() ?: return
        coordinator.forwardHostedAccountRequest(
            method = method,
            controlPlanePath = controlPlanePath,
            principal = caller.principal,
            callerAuthorization = caller.callerAuthorization,
            canonicalJsonBody = canonicalJsonBody,
            correlationId = caller.correlationId,
            idempotencyKey = idempotencyKey
        )
    } else {
        coordinator.forwardLocalAccountRequest(
            method = method,
            controlPlanePath = controlPlanePath,
            canonicalJsonBody = canonicalJsonBody,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
            authorizationHeader = request.headers[HttpHeaders.Authorization]?.trim()
        )
    }
    val upstream = when (result) {
        is AccountAuthControlPlaneResult.Success -> result.value
        is AccountAuthControlPlaneResult.Failure -> {
            // The failure status is recorded before the failure response is written.
            CustomerAccessDiagnostics.response(this, result.status)
            respondControlPlaneFailure(result)
            return
        }
    }
    // The isolation check runs only for 2xx results, so a 404 from upstream is relayed unchanged.
    if (
        enforcePrivateConversationIsolation &&
        upstream.status in 200..299
    ) {
        // The caller's account id is resolved only when a 2xx body actually needs checking.
        val callerAccountId = resolveKnownCallerAccountId(coordinator)
        if (isCrossEmployeePrivateConversationPayload(upstream.body, callerAccountId)) {
            response.header(HttpHeaders.CacheControl, "no-store")
            respond(
                status = HttpStatusCode.Forbidden,
                message = ErrorResponse(
                    code = "PRIVATE_CONVERSATION_ACCESS_DENIED",
                    message = "Private employee conversations are isolated to the owning employee and cannot be accessed by organisation administrators"
                )
            )
            return
        }
    }
    // Each 2xx result triggers exactly one action. If both tenant ids are set, only the target
    // account's anchors are revoked. If neither is set, the whole workspace context is
    // invalidated.
    if (invalidateWorkspaceOnSuccess && upstream.status in 200..299) {
        if (!revokeTargetAccountAnchorsInTenantId.isNullOrBlank()) {
            // The target account id is read from the raw upstream membership body.
            val targetAccountId = extractTargetAccountIdFromMembershipJson(upstream.body)
            coordinator.revokeTenantPortalAnchorsForAccount(
                tenantId = revokeTargetAccountAnchorsInTenantId,
                targetAccountId = targetAccountId
            )
        } else if (invalidateTenantAnchorsForTenantId.isNullOrBlank()) {
            coordinator.invalidateWorkspaceContextState()
        } else {
            coordinator.invalidateTenantPortalAnchors(invalidateTenantAnchorsForTenantId)
        }
    }
    // Scrubbing runs after the isolation and invalidation steps, so those steps see the unscrubbed
    // body.
    val finalBody = if (scrubRuntimeSecretsInResponse) {
        EnterprisePromptGroundingBuilder.scrubRuntimeSecrets(upstream.body)
    } else {
        upstream.body
    }
    CustomerAccessDiagnostics.response(this, upstream.status)
    response.header(HttpHeaders.CacheControl, "no-store")
    // A missing upstream content type falls back to JSON. The upstream status is kept as is, so
    // 201 stays 201.
    respondText(
        text = finalBody,
        contentType = upstream.contentType?.let(ContentType::parse) ?: ContentType.Application.Json,
        status = HttpStatusCode.fromValue(upstream.status)
    )
}
