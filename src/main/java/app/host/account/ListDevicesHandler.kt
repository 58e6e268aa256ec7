/*
 * Lists devices by calling the coordinator with no request input, then replies with its value on
 * success or through the shared failure mapping otherwise.
 */
package app.host.account

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class ListDevicesHandler(
    private val coordinator: AccountAuthCoordinator,
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        when (val result = coordinator.devices()) {
            is AccountAuthControlPlaneResult.Success -> call.respond(result.value)
            is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(call, result)
        }
    }
}
