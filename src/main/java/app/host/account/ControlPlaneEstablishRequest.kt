/*
 * Holds the trusted endpoint, ID token and installation details used to establish a control-plane
 * session.
 */
package app.host.account

import app.host.module.auth.TrustedEndpoint

data class ControlPlaneEstablishRequest(
    val endpoint: TrustedEndpoint,
    val idToken: String,
    val installationId: String, val friendlyName: String, val appVersion: String,
)
