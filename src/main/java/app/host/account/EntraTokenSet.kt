/*
 * Holds one sign-in's ID, access and refresh tokens together as a single value.
 */
package app.host.account

internal data class EntraTokenSet(
    val idToken: String,
    val accessToken: String,
    val refreshToken: String
)
