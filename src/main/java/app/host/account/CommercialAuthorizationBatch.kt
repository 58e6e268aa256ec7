/*
 * Evaluates a list of commercial authorization requests concurrently for one session and tenant.
 * Each request gets its own CommercialAuthorizationExchange in a separate async child of the
 * caller's scope. Results come back in request order as pairs of commercial and gate responses,
 * and an empty list yields an empty list.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class CommercialAuthorizationBatch(
    private val requests: List<CommercialAuthorizationEvaluateRequest>,
    private val coordinator: AccountAuthCoordinator,
    private val endpoint: TrustedEndpoint,
    private val session: AccountAuthCoordinator.StoredSession,
    private val gateEndpoint: TrustedEndpoint,
    private val tenantId: String,
) {
    /**
     * When any exchange throws, awaitAll rethrows that error, and the failed child also cancels
     * the caller's scope and the other exchanges.
     */
    suspend fun CoroutineScope.evaluateAll(): List<Pair<HttpResponseResult, HttpResponseResult>> {
        return requests.map { request ->
            async {
                CommercialAuthorizationExchange(
                    coordinator = coordinator,
                    endpoint = endpoint,
                    request = request,
                    session = session,
                    gateEndpoint = gateEndpoint,
                    tenantId = tenantId,
                ).exchange()
            }
        }.awaitAll()
    }
}
