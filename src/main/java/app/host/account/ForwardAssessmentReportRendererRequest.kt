/*
 * Forwards a request for a stored session to a trusted endpoint through the coordinator's
 * httpExecutor. It merges the session's anchor headers, an optional caller Authorization header
 * and the forwarded headers into one map, then picks the executor call by method. GET ignores the
 * body.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import io.ktor.http.HttpHeaders

internal suspend fun AccountAuthCoordinator.forwardAssessmentReportRendererRequest(
    session: AccountAuthCoordinator.StoredSession,
    endpoint: TrustedEndpoint,
    callerAuthorization: String?,
    forwardedHeaders: Map<String, String>,
    method: AssessmentPortalProxyMethod,
    canonicalJsonBody: String?,
): HttpResponseResult {
    val anchorHeaders = session.anchorHeaders()
    val authorization =
        if (callerAuthorization == null) emptyMap() else mapOf(HttpHeaders.Authorization to callerAuthorization)
    // Kotlin map addition lets later maps win on a repeated key, so a forwardedHeaders entry named
    // exactly Authorization replaces callerAuthorization.
    val headers = anchorHeaders + authorization + forwardedHeaders
    return when (method) {
        AssessmentPortalProxyMethod.GET -> httpExecutor.get(endpoint, headers)
        // POST, PUT and PATCH require a body; a null canonicalJsonBody throws IllegalArgumentException
        // before any request is sent.
        AssessmentPortalProxyMethod.POST -> httpExecutor.postJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AssessmentPortalProxyMethod.PUT -> httpExecutor.putJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AssessmentPortalProxyMethod.PATCH -> httpExecutor.patchJson(endpoint, requireNotNull(canonicalJsonBody), headers)
    }
}
