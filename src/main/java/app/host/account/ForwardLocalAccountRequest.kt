/*
 * Builds the same layered header map as forwardAssessmentReportRendererRequest and dispatches by
 * method to httpExecutor. The only body-free path is GET.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import io.ktor.http.HttpHeaders

internal suspend fun AccountAuthCoordinator.forwardLocalAccountRequest(
    session: AccountAuthCoordinator.StoredSession,
    endpoint: TrustedEndpoint,
    callerAuthorization: String?,
    forwardedHeaders: Map<String, String>,
    method: AssessmentPortalProxyMethod,
    canonicalJsonBody: String?,
): HttpResponseResult {
    // A null callerAuthorization becomes an empty map via orEmpty, so no Authorization entry is
    // added. forwardedHeaders come last and override any same-named key from the anchor or caller
    // headers.
    val headers = session.anchorHeaders() +
        callerAuthorization?.let { mapOf(HttpHeaders.Authorization to it) }.orEmpty() +
        forwardedHeaders
    return when (method) {
        AssessmentPortalProxyMethod.GET -> httpExecutor.get(endpoint, headers)
        // A null body on POST, PUT or PATCH throws before sending.
        AssessmentPortalProxyMethod.POST -> httpExecutor.postJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AssessmentPortalProxyMethod.PUT -> httpExecutor.putJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AssessmentPortalProxyMethod.PATCH -> httpExecutor.patchJson(endpoint, requireNotNull(canonicalJsonBody), headers)
    }
}
