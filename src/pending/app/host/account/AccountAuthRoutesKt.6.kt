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
            startOrConfirmHandler(accountAction, nativeRegistrationEnabled, coordinator)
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
            confirmOrResendHandler(coordinator, accountAction)
        }
    }
}

private fun Route.sessionRoutes(coordinator: AccountAuthCoordinator) {
    // Only "status" is a GET; the other session actions are POSTs.
    post("start") { sessionStartHandler(coordinator) }
    get("status") { sessionStatusHandler(coordinator) }
    post("cancel") { sessionCancelHandler(coordinator) }
    post("logout") { sessionLogoutHandler(coordinator) }
    post("logout-all") { sessionLogoutAllHandler(coordinator) }
}
