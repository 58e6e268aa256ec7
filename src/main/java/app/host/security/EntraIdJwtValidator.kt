package app.host.security

import app.shared.domain.AuthenticatedHuman
import kotlinx.datetime.Instant

/**
 * Validates Azure Entra ID (v2.0) **access tokens**. Verifies the signature against the
 * configured JWKS, then issuer, audience (this API's client id), expiry, issue time,
 * tenant, optional scope/authorized-party claims, and requires a resolved role.
 * Returns null on any failure.
 *
 * Signature verification uses [JwtSignatureVerifier] over the JWKS document at the
 * configured URL; unless one is injected, the verifier is created lazily on first use.
 */
class EntraIdJwtValidator(
    private val config: EntraIdConfig,
    verifier: JwtSignatureVerifier? = null,
) : AuthIdentityProvider {
    @Volatile
    private var verifier: JwtSignatureVerifier? = verifier

    private fun verifier(): JwtSignatureVerifier =
        verifier ?: synchronized(this) {
            // Checked again under the lock so two threads racing on first use build only one
            // verifier; @Volatile makes the published instance visible to readers that skip the
            // lock.
            verifier ?: JwtSignatureVerifier(config.jwksUrl).also { verifier = it }
        }

    override fun validate(token: String, now: Instant): AuthenticatedHuman? {
        val jwt = verifier().verifiedJwt(token) ?: return null
        if (jwt.issuer != config.issuer) return null
        if (jwt.audience != config.clientId) return null
        // A token expiring exactly at now is already rejected.
        if (jwt.expiresAt <= now) return null
        // Reject tokens issued more than one minute in the future.
        if (jwt.issuedAt > Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + 60_000L)) return null
        // Prefers the object id over sub; a blank oid falls back to sub, and an empty sub rejects
        // the token.
        val subject = (jwt.rawClaims["oid"] as String?)?.takeIf { it.isNotBlank() } ?: jwt.subject.takeIf { it.isNotEmpty() } ?: return null
        val tenantId = jwt.rawClaims["tid"] as String? ?: return null
        if (tenantId != config.tenantId) return null
        // scp may hold several space-separated scopes in one value, so each value is split on
        // whitespace before the exact-match check.
        config.requiredScope?.let { required ->
            val scopes = (jwt.claims["scp"] ?: emptyList())
                .flatMap { it.split(Regex("\\s+")) }
                .filter { it.isNotBlank() }
                .toSet()
            if (required !in scopes) return null
        }
        config.requiredAuthorizedParty?.let { expected ->
            if (jwt.rawClaims["azp"] != expected) return null
        }
        // An empty role set rejects the token, so an unmapped user never authenticates.
        val roles = config.roleResolver.rolesFor(subject, tenantId, jwt.claims)
        if (roles.isEmpty()) return null
        val amrMfa = (jwt.claims["amr"] ?: emptyList()).any { it == "mfa" }
        // Either an amr entry of "mfa" or an acr of "2" counts as MFA; the issue time then serves
        // as the step-up moment.
        val acrMfa = jwt.rawClaims["acr"] == "2"
        val mfa = amrMfa || acrMfa
        return AuthenticatedHuman(
            subject = subject,
            displayName = (jwt.rawClaims["name"] as String?) ?: (jwt.rawClaims["preferred_username"] as String?) ?: subject,
            identityProvider = config.issuer,
            tenantIds = listOf(tenantId),
            roles = roles.toList(),
            sessionExpiresAt = jwt.expiresAt,
            mfaVerified = mfa,
            stepUpAt = if (mfa) jwt.issuedAt else null,
        )
    }
}
