/*
 * Sends one proxied request to a trusted endpoint through the coordinator's HTTP executor, and the
 * configured method picks get, putJson, postJson or patchJson. Headers are merged from the
 * session's anchor headers, then the caller's Authorization, then the forwarded headers.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import io.ktor.http.HttpHeaders

internal class AssessmentPortalForwarder(
    private val callerAuthorization: String?,
    private val forwardedHeaders: Map<String, String>,
    private val method: AssessmentPortalProxyMethod,
    private val coordinator: AccountAuthCoordinator,
    private val canonicalJsonBody: String?,
) {
    suspend fun forward(
        session: AccountAuthCoordinator.StoredSession,
        endpoint: TrustedEndpoint,
    ): HttpResponseResult {
        // A null caller authorization adds no header, so the request is sent without an
        // Authorization unless the session anchors or the forwarded headers supply one.
        val defaultAuth = callerAuthorization?.let { mapOf(HttpHeaders.Authorization to it) } ?: emptyMap()
        // Map plus lets later keys win, so a forwarded Authorization replaces the caller's, and
        // either one replaces a same-named anchor header.
        val withAnchors = session.anchorHeaders() + defaultAuth + forwardedHeaders
        // The with block resolves httpExecutor against the coordinator.
        return with(coordinator) {
            when (method) {
                AssessmentPortalProxyMethod.GET -> httpExecutor.get(endpoint, withAnchors)
                // PUT, POST and PATCH require a body and throw IllegalArgumentException when it is null.
                AssessmentPortalProxyMethod.PUT ->
                    httpExecutor.putJson(endpoint, requireNotNull(canonicalJsonBody), withAnchors)
                AssessmentPortalProxyMethod.POST ->
                    httpExecutor.postJson(endpoint, requireNotNull(canonicalJsonBody), withAnchors)
                AssessmentPortalProxyMethod.PATCH ->
                    httpExecutor.patchJson(endpoint, requireNotNull(canonicalJsonBody), withAnchors)
            }
        }
    }
}
