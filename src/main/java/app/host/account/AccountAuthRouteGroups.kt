package app.host.account

import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

// Route-setup helpers for the account auth routes. Each helper registers a group
// of POST and GET handlers on a route.

// Empty routing block; registers nothing.
private fun Routing.noopRouting() = Unit

/**
 * Registers one POST per action, so "start" and "confirm" share a single handler that receives the
 * action name and branches on it.
 */
private fun Route.startAndConfirmRoutes(nativeRegistrationEnabled: Boolean, coordinator: AccountAuthCoordinator) {
    listOf("start", "confirm").forEach { accountAction ->
        post(accountAction) {
            customerRegistrationRoute(accountAction, nativeRegistrationEnabled, coordinator)
        }
    }
}

/**
 * Also registers "confirm", so mounting this group and startAndConfirmRoutes on the same route
 * would register POST "confirm" twice.
 */
private fun Route.confirmAndResendRoutes(coordinator: AccountAuthCoordinator) {
    listOf("confirm", "resend").forEach { accountAction ->
        post(accountAction) {
            emailVerificationRoute(accountAction, coordinator)
        }
    }
}

internal fun Route.sessionRoutes(coordinator: AccountAuthCoordinator) {
    // Only "status" is a GET; the other session actions are POSTs.
    post("start") { handleAccountAuthStart(coordinator) }
    get("status") { respondAccountAuthStatus(coordinator) }
    post("cancel") { cancelAccountAuth(coordinator) }
    post("logout") { signOutRoute(coordinator) }
    post("logout-all") { logoutAllRoute(coordinator) }
}
