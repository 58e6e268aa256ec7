/*
 * Handles a request to revoke a device, which has no body. It checks the path id, then the
 * idempotency key, calls the coordinator, and answers 204 on success or with the coordinator's
 * failure.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.revokeDeviceRoute(coordinator: AccountAuthCoordinator) {
    val deviceId = call.parameters["id"]
    if (deviceId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "device id is required",
            ),
        )
        return
    }

    // Checked after the id, so a request that lacks both gets the 400 id error.
    val idempotencyKey = call.actionIdempotencyKey()
    if (idempotencyKey == null) {
        call.respondMissingActionIdempotencyKey()
        return
    }
    // The idempotency key is sent to the coordinator as the correlation id.
    when (val result = coordinator.revokeDevice(
        deviceId = deviceId,
        correlationId = idempotencyKey,
    )) {
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
        is AccountAuthControlPlaneResult.Success -> call.respond(HttpStatusCode.NoContent)
    }
}
