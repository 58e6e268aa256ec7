/*
 * Sends a request with prebuilt headers through the coordinator's httpExecutor, choosing get,
 * postJson, putJson or patchJson by method. No headers are added here.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

internal suspend fun AccountAuthCoordinator.requestHostedAssessmentResponse(
    method: AssessmentPortalProxyMethod,
    endpoint: TrustedEndpoint,
    headers: Map<String, String>,
    canonicalJsonBody: String?,
): HttpResponseResult = when (method) {
    AssessmentPortalProxyMethod.GET -> httpExecutor.get(endpoint, headers)
    // POST, PUT and PATCH need canonicalJsonBody. A null body throws IllegalArgumentException
    // before anything is sent.
    AssessmentPortalProxyMethod.POST -> httpExecutor.postJson(endpoint, requireNotNull(canonicalJsonBody), headers)
    AssessmentPortalProxyMethod.PUT -> httpExecutor.putJson(endpoint, requireNotNull(canonicalJsonBody), headers)
    AssessmentPortalProxyMethod.PATCH -> httpExecutor.patchJson(endpoint, requireNotNull(canonicalJsonBody), headers)
}
