/*
 * Returns a tenant's billing state in the same steps: tenantId validation, an optional
 * hosted-account caller, then a coordinator lookup whose Success value is sent as the body and
 * whose Failure goes to respondControlPlaneFailure.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.accountBillingStateRoute(
    coordinator: AccountAuthCoordinator,
) {
    val tenantId = call.request.queryParameters["tenantId"].orEmpty()
    if (tenantId.isBlank()) {
        // The status is set first so the ErrorResponse body goes out as 400 rather than the
        // default 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"))
        return
    }

    // Without a hosted-account bearer the coordinator is queried with no caller.
    val caller = if (usesHostedAccountBearer(call, coordinator)) {
        resolveHostedAccountCaller(call) ?: return
    } else {
        null
    }
    when (val result = coordinator.billingState(tenantId = tenantId, caller = caller)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
    }
}
