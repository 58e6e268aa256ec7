package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText

// Forwards an assessment portal request to the control plane. It reads the required headers
// and the body of write requests, works out the caller, and writes the control plane's
// response back with caching disabled. An unknown path gets a 404, and a failed control
// plane call is answered through respondControlPlaneFailure.
internal suspend fun ApplicationCall.forwardAssessmentPortalRequest(
    coordinator: AccountAuthCoordinator,
    method: AssessmentPortalProxyMethod,
    controlPlanePath: String?,
    invalidateWorkspaceOnSuccess: Boolean = false,
    preReadCanonicalBody: String? = null
) {
    // This check runs first, so an unknown path gets a 404 even when headers or body are invalid.
    if (controlPlanePath == null) {
        response.status(HttpStatusCode.NotFound)
        respond(ErrorResponse("NOT_FOUND", "The assessment portal endpoint is not available"))
        return
    }
    // A null result ends the call here; an empty header value is passed on as null.
    val correlationId = validatedAssessmentPortalHeader("X-Correlation-Id", 200) ?: return
    // Both headers are checked before the body is read, so a rejected header never consumes the
    // request body.
    val idempotencyKey = validatedAssessmentPortalHeader("Idempotency-Key", 200) ?: return
    val forwardedBody = if (method != AssessmentPortalProxyMethod.GET) {
        // A body already read by the caller takes precedence, because the request body can be
        // received only once; a null from the reader ends the call.
        preReadCanonicalBody ?: canonicalAssessmentPortalJsonBody() ?: return
    } else {
        // GET never forwards a body, even when preReadCanonicalBody is supplied.
        null
    }
    // Without an authorization, hosted mode stops here; otherwise the request goes on unauthenticated.
    val callerAuthorization = assessmentPortalCallerAuthorization(coordinator.hostedMode())
        ?: if (coordinator.hostedMode()) return else null
    // The hosted bearer path forwards the caller's own authorization from
    // resolveHostedAccountCaller, not the value worked out above.
    val forwarded = if (usesHostedAccountBearer(coordinator)) {
        // When the caller is null, this function writes no response of its own before returning.
        val caller = resolveHostedAccountCaller() ?: return
        coordinator.forwardHostedAssessmentPortalRequest(
            method,
            controlPlanePath,
            caller.principal,
            caller.callerAuthorization,
            forwardedBody,
            correlationId.ifEmpty { null },
            idempotencyKey.ifEmpty { null }
        )
    } else {
        // On this branch callerAuthorization can be null only when hostedMode() returned false.
        coordinator.forwardAssessmentPortalRequest(
            method,
            controlPlanePath,
            forwardedBody,
            correlationId.ifEmpty { null },
            idempotencyKey.ifEmpty { null },
            callerAuthorization
        )
    }
    // A failure is answered through respondControlPlaneFailure and never reaches the no-store
    // headers below.
    val result = when (forwarded) {
        is AccountAuthControlPlaneResult.Success -> forwarded.value
        is AccountAuthControlPlaneResult.Failure -> {
            respondControlPlaneFailure(forwarded)
            return
        }
    }
    // Workspace state is dropped only after a 2xx from the control plane, so failed or rejected
    // writes keep the cached context.
    if (invalidateWorkspaceOnSuccess && result.status in 200..299) {
        // Invalidation runs before the body is sent, so the cached context is already gone by the
        // time the client sees the 2xx.
        coordinator.invalidateWorkspaceContextState()
    }
    // The 404 above is sent without these headers as well.
    response.header(HttpHeaders.CacheControl, "no-store")
    response.header("X-Content-Type-Options", "nosniff")
    // The control plane's status is passed through unchanged, and a missing content type falls
    // back to JSON.
    respondText(
        result.body,
        result.contentType?.let(ContentType::parse) ?: ContentType.Application.Json,
        HttpStatusCode.fromValue(result.status)
    )
}
