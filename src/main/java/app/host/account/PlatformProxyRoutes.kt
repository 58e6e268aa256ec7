/*
 * Wires the assessment portal's platform endpoints to upstream proxy calls on the coordinator,
 * each one behind a gate. Every handler first calls rejectGenericPlatformProxy with a label for
 * its route group, and forwards the call only when that returns false. Otherwise the coordinator
 * has already settled the request. Fixed upstream paths go through proxyAssessment. Routes with an
 * id parameter pass a resource kind and an action to the tenant, developer programme or
 * marketplace commerce proxy. Catch-all GET and POST routes send every other path to
 * proxyCommercial.
 */
package app.host.account

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

// Registers the assessment portal proxy routes on a route, using the coordinator for the handlers
// and the security routes.
fun assessmentPortalProxyRoutes(
    coordinator: AccountAuthCoordinator,
    route: Route,
) {
    // The label given to the gate is the only thing that tells the coordinator which group a
    // request belongs to. Routes in one group share a label, so changing a label moves that route
    // under another group's rule.
    route.get("platform/assessment-commercial") {
        if (!coordinator.rejectGenericPlatformProxy(call, "assessment-commercial")) {
            coordinator.proxyAssessment(call, "/v1/platform/assessment-commercial")
        }
    }
    // These three tenant order routes pass only the final action, and tenantId and orderId are
    // left in the call's path parameters rather than passed as arguments.
    route.post("platform/tenants/{tenantId}/assessment-orders/{orderId}/payments") {
        if (!coordinator.rejectGenericPlatformProxy(call, "tenant-assessment-order-proxy")) {
            coordinator.proxyTenantAssessment(call, "payments")
        }
    }
    route.post("platform/tenants/{tenantId}/assessment-orders/{orderId}/administrative-release") {
        if (!coordinator.rejectGenericPlatformProxy(call, "tenant-assessment-order-proxy")) {
            coordinator.proxyTenantAssessment(call, "administrative-release")
        }
    }
    route.post("platform/tenants/{tenantId}/assessment-orders/{orderId}/purchase-order-review") {
        if (!coordinator.rejectGenericPlatformProxy(call, "tenant-assessment-order-proxy")) {
            coordinator.proxyTenantAssessment(call, "purchase-order-review")
        }
    }
    // The coordinator registers its security routes itself on this same route object, among the
    // fixed routes.
    coordinator.portalSorenSecurityRoutes(route, coordinator)
    route.get("platform/developer-programme/submissions") {
        if (!coordinator.rejectGenericPlatformProxy(call, "developer-programme-proxy")) {
            coordinator.proxyAssessment(call, "/v1/platform/developer-programme/submissions")
        }
    }
    // This registers one POST route per action, giving .../developers/{developerId}/verify and
    // .../lifecycle, and each handler passes its own action string.
    listOf("verify", "lifecycle").forEach { action ->
        route.post("platform/developer-programme/developers/{developerId}/$action") {
            if (!coordinator.rejectGenericPlatformProxy(call, "developer-programme-proxy")) {
                coordinator.proxyDeveloperProgramme(call, "developers", action)
            }
        }
    }
    // The same pattern adds three package routes, for decision, lifecycle and controlled-install.
    listOf("decision", "lifecycle", "controlled-install").forEach { action ->
        route.post("platform/developer-programme/packages/{packageId}/$action") {
            if (!coordinator.rejectGenericPlatformProxy(call, "developer-programme-proxy")) {
                coordinator.proxyDeveloperProgramme(call, "packages", action)
            }
        }
    }
    route.get("platform/marketplace-commerce/overview") {
        if (!coordinator.rejectGenericPlatformProxy(call, "marketplace-commerce-proxy")) {
            coordinator.proxyAssessment(call, "/v1/platform/marketplace-commerce/overview")
        }
    }
    route.get("platform/marketplace-commerce/revolut-capabilities") {
        if (!coordinator.rejectGenericPlatformProxy(call, "marketplace-commerce-proxy")) {
            coordinator.proxyAssessment(call, "/v1/platform/marketplace-commerce/revolut-capabilities")
        }
    }
    // PUT and POST forward to the same upstream path, and the HTTP method is not passed as an
    // argument.
    route.put("platform/marketplace-commerce/commission-policy") {
        if (!coordinator.rejectGenericPlatformProxy(call, "marketplace-commerce-proxy")) {
            coordinator.proxyAssessment(call, "/v1/platform/marketplace-commerce/commission-policy")
        }
    }
    route.post("platform/marketplace-commerce/commission-policy") {
        if (!coordinator.rejectGenericPlatformProxy(call, "marketplace-commerce-proxy")) {
            coordinator.proxyAssessment(call, "/v1/platform/marketplace-commerce/commission-policy")
        }
    }
    route.post("platform/marketplace-commerce/packages/{packageId}/activate-sales") {
        if (!coordinator.rejectGenericPlatformProxy(call, "marketplace-commerce-proxy")) {
            coordinator.proxyMarketplaceCommerce(call, "packages", "activate-sales")
        }
    }
    route.post("platform/marketplace-commerce/payouts/{payoutId}/decision") {
        if (!coordinator.rejectGenericPlatformProxy(call, "marketplace-commerce-proxy")) {
            coordinator.proxyMarketplaceCommerce(call, "payouts", "decision")
        }
    }
    route.post("platform/marketplace-commerce/orders/{checkoutOrderId}/chargeback") {
        if (!coordinator.rejectGenericPlatformProxy(call, "marketplace-commerce-proxy")) {
            coordinator.proxyMarketplaceCommerce(call, "orders", "chargeback")
        }
    }
    // The tailcard matches any remaining path. Ktor ranks constant segments above a tailcard, so
    // the specific routes above still take precedence. Only GET and POST are caught here.
    route.get("{path...}") {
        if (!coordinator.rejectGenericPlatformProxy(call, "platform-proxy")) {
            coordinator.proxyCommercial(call)
        }
    }
    route.post("{path...}") {
        if (!coordinator.rejectGenericPlatformProxy(call, "platform-proxy")) {
            coordinator.proxyCommercial(call)
        }
    }
}
