package app.host.security

import kotlinx.datetime.Instant

/** Verified JWT payload. */
data class VerifiedJwt(
    val header: Map<String, String>,
    val claims: Map<String, List<String>>,
    val rawClaims: Map<String, String>,
    val audience: String,
    val issuer: String,
    val subject: String,
    val expiresAt: Instant,
    val issuedAt: Instant,
)
