package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.security.CustomerAccessDiagnostics
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall

// Executes a control-plane call. Requests without a hosted account bearer are forwarded
// with the caller's own authorization header; otherwise the hosted caller is resolved and
// the request is forwarded on the hosted path.
internal suspend fun ApplicationCall.executeControlPlaneCallDirect(
    coordinator: AccountAuthCoordinator,
    method: AssessmentPortalProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String? = null,
    idempotencyKey: String? = null,
    extraHeaders: Map<String, String> = emptyMap(),
): AccountAuthControlPlaneResult<HttpResponseResult>? {
    // The diagnostics trace id takes precedence; the client-supplied X-Correlation-Id header is
    // used only when no trace id is recorded for this call.
    val correlationId = CustomerAccessDiagnostics.traceId(this) ?: request.headers["X-Correlation-Id"]
    // The local branch always returns a result, so a null from this function only ever comes from
    // the hosted branch when the caller cannot be resolved. Only the hosted branch ignores the
    // correlation id worked out above.
    if (!usesHostedAccountBearer(coordinator)) {
        // The Authorization header is trimmed and may be null when absent.
        return coordinator.forwardLocalAccountRequest(
            method,
            controlPlanePath,
            canonicalJsonBody,
            correlationId,
            idempotencyKey,
            request.headers[HttpHeaders.Authorization]?.trim(),
            extraHeaders,
        )
    }
    // A null result means the hosted caller could not be resolved, and no request is forwarded.
    val caller = resolveHostedAccountCaller() ?: return null
    // The hosted path uses the correlation id carried by the resolved caller, not the one computed
    // above.
    return coordinator.forwardHostedAccountRequest(
        method,
        controlPlanePath,
        caller.principal,
        caller.callerAuthorization,
        canonicalJsonBody,
        caller.correlationId,
        idempotencyKey,
        extraHeaders,
    )
}
