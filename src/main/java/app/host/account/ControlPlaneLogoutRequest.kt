/*
 * Holds the endpoint, access token, session family, device and idempotency key for a logout
 * request.
 */
package app.host.account

import app.host.module.auth.TrustedEndpoint

data class ControlPlaneLogoutRequest(
    val endpoint: TrustedEndpoint,
    val accessToken: String,
    val sessionFamilyId: String,
    val deviceId: String,
    val idempotencyKey: String,
)
