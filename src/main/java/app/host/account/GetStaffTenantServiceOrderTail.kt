package app.host.account

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getStaffTenantServiceOrderTail(coordinator: AccountAuthCoordinator) {
        val tail = call.parameters.getAll("tail").orEmpty().joinToString(separator = "/")
        // Forwards a POST to the policy version's transition path; a missing tenantId or
        // policyVersionId interpolates as the text "null".
        val suffix = if (tail.isEmpty()) "" else "/$tail"
        forwardStaffControlPlaneRequest(call, coordinator, AssessmentPortalProxyMethod.GET, "/tenants/${call.parameters["tenantId"]}/soren-service-orders$suffix")
    }
