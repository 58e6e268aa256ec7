/*
 * For one request, it posts the commercial authorization evaluation and then the entitlement gate
 * evaluation, both with the session's anchor headers. The two posts run one after the other, not
 * concurrently. The session supplies the account id for both bodies, whatever the request carried.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.EntitlementGateEvaluateRequest
import kotlinx.serialization.encodeToString

internal class CommercialAuthorizationExchange(
    private val coordinator: AccountAuthCoordinator,
    private val endpoint: TrustedEndpoint,
    private val request: CommercialAuthorizationEvaluateRequest,
    private val session: AccountAuthCoordinator.StoredSession,
    private val gateEndpoint: TrustedEndpoint,
    private val tenantId: String,
) {
    suspend fun exchange(): Pair<HttpResponseResult, HttpResponseResult> {
        with(coordinator) {
    // copy replaces accountId, so the body names the session's account even if the request held
    // another.
    val commercialResponse = httpExecutor.postJson(
        endpoint,
        AccountAuthCoordinator.json.encodeToString(
            request.copy(accountId = session.account.accountId),
        ),
        session.anchorHeaders(),
    )
    // This call starts only after the commercial post returns. checkNotNull throws
    // IllegalStateException when request.entitlement is null, and by then the commercial post has
    // already been sent.
    val gateResponse = httpExecutor.postJson(
        endpoint = gateEndpoint,
        requestBody = AccountAuthCoordinator.json.encodeToString(
            EntitlementGateEvaluateRequest(
                tenantId = tenantId,
                accountId = session.account.accountId,
                subjectKey = checkNotNull(request.entitlement).subjectKey,
                correlationId = request.correlationId,
            ),
        ),
        headers = session.anchorHeaders(),
    )
    // The first element is the commercial response and the second is the gate response.
    return commercialResponse to gateResponse
        }
    }
}
