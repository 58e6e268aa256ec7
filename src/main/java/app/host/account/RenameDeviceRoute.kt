/*
 * Handles a request to rename a device. It checks the path id, then the body, then the idempotency
 * key, and stops at the first one that fails. If all three pass, it asks the coordinator to do the
 * rename. A success is answered with 204, and a failure goes to the shared failure responder.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.renameDeviceRoute(coordinator: AccountAuthCoordinator) {
    val deviceId = call.parameters["id"]
    // A missing or blank id gets a 400 before the body is read.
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

    // A body that cannot be read as a rename request is treated like an invalid one.
    val request = runCatching { call.receive<AccountDeviceRenameRequest>() }.getOrNull()
    if (
        request == null ||
        !request.friendlyName.isValidDeviceName() ||
        !request.expectedFriendlyName.isValidDeviceName()
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "device names must contain 1 to 120 printable characters",
            ),
        )
        return
    }

    // The key is checked only after the id and names pass, so a request that lacks both gets the
    // validation error.
    val idempotencyKey = call.actionIdempotencyKey()
    if (idempotencyKey == null) {
        call.respondMissingActionIdempotencyKey()
        return
    }
    // The idempotency key is sent as the correlation id.
    when (val result = coordinator.renameDevice(
        deviceId = deviceId,
        friendlyName = request.friendlyName,
        expectedFriendlyName = request.expectedFriendlyName,
        correlationId = idempotencyKey,
    )) {
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
        is AccountAuthControlPlaneResult.Success -> call.respond(HttpStatusCode.NoContent)
    }
}
