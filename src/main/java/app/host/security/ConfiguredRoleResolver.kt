package app.host.security

import app.shared.domain.HumanRole

/**
 * Resolves roles via an explicit config mapping of IdP group/role -> HumanRole,
 * scoped per tenant.
 *
 * Resolution takes the union over all matching groups: a user in both "compliance"
 * and "ceo" holds both roles.
 */
class ConfiguredRoleResolver(
    private val mappings: Map<String, Map<String, HumanRole>>, // tenantId -> groupName -> role
) : RoleResolver {

    override fun rolesFor(userId: String, tenantId: String, tokenClaims: Map<String, List<String>>): Set<HumanRole> {
        // A tenant with no configured mapping gets no roles at all.
        val tenantMap = mappings[tenantId] ?: return emptySet()
        // The user id itself is matched too, so single users can be mapped without a group.
        val identifiers = buildSet {
            add(userId)
            addAll(tokenClaims["groups"] ?: emptyList())
            addAll(tokenClaims["roles"] ?: emptyList())
        }
        // Union of roles: ids in both "g-ceo" and "g-comp" yield {CEO, COMPLIANCE}.
        return identifiers.mapNotNull { tenantMap[it] }.toSet()
    }

    companion object {
        /**
         * Parse a comma/semicolon env pack like "ceo=g-ceo,u-ceo;compliance=g-comp".
         * Entries with an unknown role are skipped.
         */
        fun fromEnvMap(spec: String): RoleResolver {
            // Blank spec resolves every user to no roles.
            if (spec.isBlank()) return RoleResolver { _, _, _ -> emptySet() }
            val map: MutableMap<String, HumanRole> = LinkedHashMap()
            spec.split(';').forEach { ent ->
                val kv = ent.split('=', limit = 2)
                // Entries without '=' are skipped silently.
                if (kv.size != 2) return@forEach
                // Role names are case-insensitive; unknown roles drop the whole entry.
                val role = runCatching { HumanRole.valueOf(kv[0].trim().uppercase()) }.getOrNull() ?: return@forEach
                // A later entry naming the same id overrides the earlier role for it.
                kv[1].split(',').forEach { gid -> if (gid.isNotBlank()) map[gid.trim()] = role }
            }
            // Unlike rolesFor, this mapping ignores tenantId and applies to every tenant.
            return RoleResolver { userId, _, claims ->
                val ids = buildSet {
                    add(userId)
                    addAll(claims["groups"] ?: emptyList())
                    addAll(claims["roles"] ?: emptyList())
                }
                ids.mapNotNull { map[it] }.toSet()
            }
        }
    }
}
