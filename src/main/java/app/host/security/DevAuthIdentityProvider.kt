/*
 * Supplies fixed test identities. The token map is built once at construction from the
 * environment, and validate looks a token up in that map. validate re-checks the enable flag on
 * every call and asks each user whether its session is still alive.
 */
package app.host.security

import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Dev/test identity provider. Maps bearer tokens configured in `DEV_AUTH_USERS`
 * to seeded users. Only active while `DEV_AUTH_ENABLED=true`.
 *
 * Config:
 * - `DEV_AUTH_ENABLED=true`
 * - `DEV_AUTH_USERS=<token>=<userId>:<tenant>:<ROLES>` where roles are comma separated,
 *   multiple entries separated by `;`. e.g.
 *   `alice-token=alice:acme:ORG_ADMIN;bob-token=bob:acme:FLEET_OPERATOR`
 */
class DevAuthIdentityProvider(
    private val devUsers: Map<String, AuthenticatedHuman> = loadDevUsersFromEnv()
) : AuthIdentityProvider {
    override fun validate(token: String, now: Instant): AuthenticatedHuman? {
        // The map is loaded without checking this flag, so clearing it turns every lookup off
        // without rebuilding the map.
        if (System.getenv("DEV_AUTH_ENABLED") != "true") return null
        val user = devUsers[token] ?: return null
        return user.takeIf { it.isSessionAlive(now) }
    }

    companion object {
        /**
         * Malformed entries are skipped silently. When a token repeats, toMap keeps the last
         * entry.
         */
        internal fun loadDevUsersFromEnv(env: Map<String, String> = System.getenv()): Map<String, AuthenticatedHuman> {
            val spec = env["DEV_AUTH_USERS"] ?: return emptyMap()
            val now = Clock.System.now()
            return spec.split(';').mapNotNull { entry ->
                val parts = entry.split('=', limit = 2)
                if (parts.size != 2) return@mapNotNull null
                val token = parts[0].trim()
                val idTenantRoles = parts[1].split(':')
                // Segments after the third colon-separated part are ignored.
                if (idTenantRoles.size < 3) return@mapNotNull null
                val userId = idTenantRoles[0]
                val tenant = idTenantRoles[1]
                // Unknown role names are dropped one by one. For example, FLEET_OPERATOR,bogus
                // yields one role, and the entry is discarded only when no role parses.
                val roles = idTenantRoles[2].split(',').mapNotNull { runCatching { HumanRole.valueOf(it.trim().uppercase()) }.getOrNull() }
                if (roles.isEmpty()) return@mapNotNull null
                // Every user shares one load time and expires 3,600,000 ms (one hour) after it,
                // always marked as MFA verified.
                token to AuthenticatedHuman(
                    userId = userId,
                    subject = userId,
                    identityProvider = "dev-idp",
                    tenantIds = listOf(tenant),
                    roles = roles,
                    issuedAt = now,
                    expiresAt = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + 3_600_000L),
                    mfaVerified = true
                )
            }.toMap()
        }
    }
}
