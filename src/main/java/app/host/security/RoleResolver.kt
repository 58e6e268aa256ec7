package app.host.security

import app.shared.domain.HumanRole

/**
 * Resolves the human roles a user holds in a tenant.
 */
fun interface RoleResolver {
    /**
     * tokenClaims maps a claim name to all of its values, so a multi-valued claim arrives as one
     * list.
     */
    fun rolesFor(
        userId: String,
        tenantId: String,
        tokenClaims: Map<String, List<String>>,
    ): Set<HumanRole>
}
