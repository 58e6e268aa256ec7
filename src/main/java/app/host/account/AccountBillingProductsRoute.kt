/*
 * Returns a tenant's billing products: it validates the tenantId query parameter, resolves a
 * caller only under the hosted-account bearer, and maps the coordinator's result to the response.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.accountBillingProductsRoute(
    coordinator: AccountAuthCoordinator,
) {
    // A missing parameter becomes empty, so absent and whitespace-only values both fail the blank
    // check with 400.
    val tenantId = call.request.queryParameters["tenantId"].orEmpty()
    if (tenantId.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"))
        return
    }

    // Without a hosted-account bearer the coordinator is queried with no caller.
    val caller = if (usesHostedAccountBearer(call, coordinator)) {
        // A null caller ends the route before the coordinator is ever queried.
        resolveHostedAccountCaller(call) ?: return
    } else {
        null
    }
    when (val result = coordinator.billingProducts(tenantId = tenantId, caller = caller)) {
        is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
        is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
    }
}
