/*
 * Builds token-validation settings from environment variables, with one builder for staff sign-in
 * and one for the customer portal. Each builder needs a tenant id and a client id; an issuer or
 * JWKS URL that is not set is derived from the tenant id. The result carries a role resolver and
 * two optional claim requirements.
 */
package app.host.security

import app.shared.domain.HumanRole

/**
 * Azure Entra ID (Azure AD) v2.0 access-token validation settings. Derives the OIDC
 * issuer, JWKS endpoint, and the role resolver from a handful of environment variables.
 */
data class EntraIdConfig(
    val tenantId: String,
    val clientId: String,
    val issuer: String,
    val jwksUrl: String,
    val roleResolver: RoleResolver,
    val requiredScope: String? = null,
    val requiredAuthorizedParty: String? = null,
) {
    companion object {
        /** Null when the tenant id or client id variable is absent. */
        fun fromEnv(env: Map<String, String> = System.getenv()): EntraIdConfig? {
            // The builder returns null as soon as either id is missing, and no other variable is
            // read.
            val tenant = env["COLTER_ENTRA_TENANT_ID"] ?: return null
            val client = env["COLTER_ENTRA_CLIENT_ID"] ?: return null
            // Each default embeds the tenant id, and setting the variable replaces the whole
            // value.
            val issuer = env["COLTER_ENTRA_ISSUER"] ?: "https://login.microsoftonline.com/$tenant/v2.0"
            val jwksUrl = env["COLTER_ENTRA_JWKS_URL"]
                ?: "https://login.microsoftonline.com/$tenant/discovery/v2.0/keys"
            // A blank or whitespace-only scope or party value becomes null, which switches that
            // check off. An absent role map is passed on as an empty string.
            return EntraIdConfig(
                tenantId = tenant,
                clientId = client,
                issuer = issuer,
                jwksUrl = jwksUrl,
                roleResolver = ConfiguredRoleResolver.fromEnvMap(env["COLTER_ENTRA_ROLE_MAP"].orEmpty()),
                requiredScope = env["COLTER_ENTRA_REQUIRED_SCOPE"]?.trim()?.takeIf { it.isNotEmpty() },
                requiredAuthorizedParty = env["COLTER_ENTRA_AUTHORIZED_PARTY"]?.trim()?.takeIf { it.isNotEmpty() },
            )
        }

        /**
         * Customer-facing Entra External ID configuration. Every validated customer
         * receives the advisor-viewer role.
         */
        fun fromCustomerPortalEnv(env: Map<String, String> = System.getenv()): EntraIdConfig? {
            val tenant = env["COLTER_PORTAL_ENTRA_TENANT_ID"] ?: return null
            val client = env["COLTER_PORTAL_ENTRA_API_CLIENT_ID"] ?: return null
            // Portal defaults use the tenant id twice, once as the host label and once as the path
            // segment.
            val issuer = env["COLTER_PORTAL_ENTRA_ISSUER"] ?: "https://$tenant.ciamlogin.com/$tenant/v2.0"
            val jwksUrl = env["COLTER_PORTAL_ENTRA_JWKS_URL"]
                ?: "https://$tenant.ciamlogin.com/$tenant/discovery/v2.0/keys"
            // The resolver ignores all three of its arguments, so every customer gets only the
            // advisor-viewer role.
            return EntraIdConfig(
                tenantId = tenant,
                clientId = client,
                issuer = issuer,
                jwksUrl = jwksUrl,
                roleResolver = { _, _, _ -> setOf(HumanRole.ADVISOR_VIEWER) },
                requiredScope = env["COLTER_PORTAL_ENTRA_REQUIRED_SCOPE"]?.trim()?.takeIf { it.isNotEmpty() },
                requiredAuthorizedParty = env["COLTER_PORTAL_ENTRA_AUTHORIZED_PARTY"]?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
