/*
 * Decides which customer portal sign-in configuration the host uses, serves it to the browser and
 * checks it against the API's token validation settings. resolveCustomerPortalAuthConfig chooses
 * between the portal and desktop configurations, reports each rejection through a callback and
 * then returns null. customerPortalAuthRoutes registers the native auth routes and the config
 * endpoint with that same value. validateCustomerPortalIdentityConfiguration is a separate check
 * that throws on the first mismatch it finds.
 */
package app.host.security

import app.shared.contracts.http.CustomerPortalAuthConfigDto
import io.ktor.http.CacheControl
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

/**
 * The order of the branches sets precedence. For example, with hostedMode false, no parsed portal
 * config but hasDedicatedPortalSettings true, the result is a rejection rather than the desktop
 * config; with a portal config and hasDesktopIdentitySettings false, the portal config is returned
 * unchecked.
 */
internal fun resolveCustomerPortalAuthConfig(
    portalConfig: CustomerPortalAuthConfig?,
    desktopConfig: CustomerPortalAuthConfig?,
    hostedMode: Boolean,
    hasDedicatedPortalSettings: Boolean = portalConfig != null,
    hasDesktopIdentitySettings: Boolean = desktopConfig != null,
    onRejectedConfiguration: (String) -> Unit = CustomerPortalAuthConfig.Companion::logRejectedConfiguration
): CustomerPortalAuthConfig? = when {
    hostedMode -> portalConfig
    // The default ties this flag to portalConfig being non-null, so this branch can fire only when
    // a caller passes true explicitly alongside a null config.
    portalConfig == null && hasDedicatedPortalSettings -> {
        onRejectedConfiguration(
            "Customer portal authentication configuration is incomplete; refusing desktop native identity fallback"
        )
        null
    }
    portalConfig == null -> desktopConfig
    // From here on portalConfig is known to be non-null.
    !hasDesktopIdentitySettings -> portalConfig
    // Desktop settings were reported as present but yielded no config, so combining them is
    // refused rather than trusting the portal config alone.
    desktopConfig == null -> {
        onRejectedConfiguration(
            "Customer portal and desktop native identity configurations cannot be combined because " +
                "desktop native identity configuration is incomplete or invalid"
        )
        null
    }
    !portalConfig.hasSameIdentityAs(desktopConfig) -> {
        onRejectedConfiguration(
            "Customer portal and desktop native identity configurations do not match"
        )
        null
    }
    // The portal may enable native registration only if the desktop config does too; portal off
    // with desktop on passes.
    portalConfig.nativeRegistrationEnabled &&
        !desktopConfig.nativeRegistrationEnabled -> {
        onRejectedConfiguration(
            "Customer portal native registration flag conflicts with desktop native identity configuration"
        )
        null
    }
    else -> portalConfig
}

fun Routing.customerPortalAuthRoutes(
    config: CustomerPortalAuthConfig?
) {
    customerNativeAuthRoutes(config)

    get("/api/portal/auth/config") {
        // no-store keeps browsers and intermediaries from caching an answer that changes with
        // server configuration.
        call.response.header(HttpHeaders.CacheControl, CacheControl.NoStore(null).toString())
        // A null config still gets a well-formed body with enabled false, so clients can always
        // parse the response.
        call.respond(
            config?.toDto()
                ?: CustomerPortalAuthConfigDto(
                    enabled = false,
                    authority = null,
                    tenantId = null,
                    clientId = null,
                    scope = null,
                    callbackPath = "/portal"
                )
        )
    }
}

/**
 * Returns normally only when every check passes; otherwise it throws for the first failing check,
 * in the order written.
 */
internal fun validateCustomerPortalIdentityConfiguration(
    entraConfig: EntraIdConfig,
    portalConfig: CustomerPortalAuthConfig
) {
    // Issuer and key URL are compared as exact strings built from the tenant id, so any extra
    // character such as a trailing slash fails.
    val canonicalIssuer = "https://${entraConfig.tenantId}.ciamlogin.com/${entraConfig.tenantId}/v2.0"
    val canonicalJwksUrl = "https://${entraConfig.tenantId}.ciamlogin.com/${entraConfig.tenantId}/discovery/v2.0/keys"
    val requiredScope = "api://${entraConfig.clientId}/${entraConfig.requiredScope}"
    when {
        portalConfig.tenantId != entraConfig.tenantId ->
            throw HostedIdentityConfigurationException(
                code = "CUSTOMER_PORTAL_TENANT_MISMATCH",
                message = "Customer portal browser tenant does not match the hosted customer API tenant"
            )
        entraConfig.issuer != canonicalIssuer ->
            throw HostedIdentityConfigurationException(
                code = "CUSTOMER_PORTAL_ISSUER_MISMATCH",
                message = "Customer portal Entra issuer must be the canonical External ID tenant issuer"
            )
        entraConfig.jwksUrl != canonicalJwksUrl ->
            throw HostedIdentityConfigurationException(
                code = "CUSTOMER_PORTAL_JWKS_MISMATCH",
                message = "Customer portal signing keys must come from the External ID tenant discovery endpoint"
            )
        entraConfig.requiredScope != "control.access" ->
            throw HostedIdentityConfigurationException(
                code = "CUSTOMER_PORTAL_SCOPE_MISMATCH",
                message = "Customer portal API validation must require the control.access delegated scope"
            )
        // The authorized party the API requires must be the portal's own client id.
        entraConfig.requiredAuthorizedParty != portalConfig.clientId ->
            throw HostedIdentityConfigurationException(
                code = "CUSTOMER_PORTAL_AUTHORIZED_PARTY_MISMATCH",
                message = "Customer portal tokens must be issued to the configured browser client"
            )
        portalConfig.scope != requiredScope ->
            throw HostedIdentityConfigurationException(
                code = "CUSTOMER_PORTAL_API_SCOPE_MISMATCH",
                message = "Customer portal browser scope does not match the hosted customer API audience"
            )
    }
}
