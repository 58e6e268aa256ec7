/*
 * Kotlinx-serializable value of four required strings, none of which has a default.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class DesktopNativeAuthStartResponse(
    val attemptId: String,
    val clientId: String,
    val authority: String,
    val scope: String,
)
