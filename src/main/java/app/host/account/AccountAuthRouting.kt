/*
 * Registers the Ktor HTTP routes for account sign-in, native registration, email verification and
 * support intake, and for the headquarters routes that forward to other handlers. Each POST
 * handler reads the raw JSON body, parses it into a typed request where one is needed, and passes
 * it to the coordinator; a null result from either helper ends the handler early. The registration
 * flag and the staff-route branch are decided once, when the routes are installed, so changing the
 * environment afterwards does not change which handlers exist. Caller-supplied routes run after
 * the account routes and before the assessment proxy routes.
 */
package app.host.account

import app.host.security.CustomerPortalAuthConfig
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

internal val FORBIDDEN_AI_PAYOUT_ACTOR_KINDS = setOf(
    "AI_AGENT",
    "AGENT",
    "AUTONOMOUS_AGENT",
    "AI",
    "BOT",
    "SYSTEM_AI",
)
internal val PAYOUT_ACTOR_JSON_KEYS = setOf(
    "actorType",
    "actorKind",
    "requestedByActorType",
    "decidedByActorType",
    "initiatorType",
)
internal val PAYOUT_AI_FLAG_JSON_KEYS = setOf(
    "aiGeneratedDecision",
    "automatedDecision",
    "autonomousPayout",
    "autonomousAiDecision",
    "isAiAgent",
)

/**
 * Equals 64 × 1024, so the cap is 64 KiB.
 */
private const val MAX_EXECUTIVE_MESSAGE_BYTES = 65_536

/**
 * Client apps must not be able to force a backend provider, bypass model policy, or mark a
 * request as already internal.
 */
private val SPOOFED_MODEL_OVERRIDE_HEADERS = setOf(
    "X-Model-Override",
    "X-Provider-Override",
    "X-Force-Model-Id",
    "X-Force-Provider",
    "X-Bypass-Model-Policy",
    "X-Requested-Provider-Override",
    "X-Requested-Model-Override",
    "X-Requested-Provider",
    "X-Requested-Model-Id",
    "X-Colter-Internal-Runtime",
    "X-Colter-Internal-Runtime-Authorize",
    "X-Colter-Internal-Runtime-Secret",
)
private val SPOOFED_MODEL_OVERRIDE_KEYS = setOf(
    "modelOverride",
    "providerOverride",
    "modelProviderOverride",
    "forceProvider",
    "forceModelId",
    "bypassModelPolicy",
    "requestedProviderOverride",
    "requestedModelOverride",
    "requestedProvider",
    "requestedModelId",
)

/**
 * Whether [path] is one of the native customer registration endpoints.
 */
internal fun isNativeCustomerRegistrationPath(path: String): Boolean =
    path in setOf(
        "/api/portal/native-registration/start",
        "/api/portal/native-registration/confirm",
    )

/**
 * Variant for callers with no extra routes. The default flag is resolved from the environment when
 * this function is called; a null portal config gives false.
 */
internal fun Routing.accountAuthRoutes(
    coordinator: AccountAuthCoordinator,
    /** Defaults from resolved hosted portal config. */
    nativeRegistrationEnabled: Boolean = coordinator.resolvePortalAuthConfig(
        CustomerPortalAuthConfig.fromEnv(),
        coordinator.hostedMode(),
        CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
    )?.nativeRegistrationEnabled ?: false,
) {
    // An empty lambda means nothing is inserted before the proxy routes.
    accountAuthRoutes(coordinator, nativeRegistrationEnabled) {}
}

/**
 * Registration order matters: whatever beforeProxyRoutes adds is installed after the account,
 * developer and support routes and before the assessment proxies.
 */
internal fun Routing.accountAuthRoutes(
    coordinator: AccountAuthCoordinator,
    nativeRegistrationEnabled: Boolean = coordinator.resolvePortalAuthConfig(
        CustomerPortalAuthConfig.fromEnv(),
        coordinator.hostedMode(),
        CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
    )?.nativeRegistrationEnabled ?: false,
    beforeProxyRoutes: Routing.() -> Unit,
) {
    desktopNativeAuthRoutes(coordinator)
    route("/api/portal/native-registration") {
        get("status") {
            respondPublicPortalResponse(call, coordinator) {
                // Portal config is resolved again on every status request, unlike
                // nativeRegistrationEnabled, which was fixed at install time. A null config
                // returns the unavailable envelope.
                val portal = coordinator.resolvePortalAuthConfig(
                    CustomerPortalAuthConfig.fromEnv(),
                    coordinator.hostedMode(),
                    CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
                ) ?: return@respondPublicPortalResponse coordinator.portalAuthUnavailableEnvelopeResponse()
                // All three must hold. For example, if the flag is true and email auth is on but
                // portal email is not configured, the result is emailEnabled = false.
                NativeRegistrationStatusResponse(
                    emailEnabled = nativeRegistrationEnabled &&
                        portal.emailAuthEnabled &&
                        coordinator.portalEmailIsConfigured(),
                )
            }
        }
        // Evaluated once during route setup, so only one of the two handler sets below is ever
        // installed.
        if (nativeRegistrationEnabled) {
            post("start") {
                // On a null body or a failed parse the handler returns without reaching the
                // coordinator.
                val bodyText = readPortalJsonBody(call) ?: return@post
                val request = parsePortalJson<NativeRegistrationStartRequest>(call, bodyText) ?: return@post
                coordinator.startNativeRegistration(call, request)
            }
            post("confirm") {
                val bodyText = readPortalJsonBody(call) ?: return@post
                val request = parsePortalJson<NativeRegistrationConfirmRequest>(call, bodyText) ?: return@post
                coordinator.confirmNativeRegistration(call, request)
            }
        } else {
            // Registration is disabled: refuse both POSTs outright.
            post("start") {
                // The paths stay registered while disabled, so callers get the forbidden envelope
                // as a JSON body instead of an unmatched route.
                respondJsonContent(call, coordinator) {
                    portalCoreJson.encodeToString(
                        PortalAuthEnvelopeResponse.serializer(),
                        coordinator.portalAuthForbiddenEnvelopeResponse(),
                    )
                }
            }
            post("confirm") {
                respondJsonContent(call, coordinator) {
                    portalCoreJson.encodeToString(
                        PortalAuthEnvelopeResponse.serializer(),
                        coordinator.portalAuthForbiddenEnvelopeResponse(),
                    )
                }
            }
        }
    }
    route("/api/portal/email-verification") {
        post("request") {
            val bodyText = readPortalJsonBody(call) ?: return@post
            val request = parsePortalJson<EmailVerificationStartRequest>(call, bodyText) ?: return@post
            coordinator.startEmailVerification(call, request)
        }
        post("confirm") {
            val bodyText = readPortalJsonBody(call) ?: return@post
            val request = parsePortalJson<EmailVerificationConfirmRequest>(call, bodyText) ?: return@post
            coordinator.confirmEmailVerification(call, request)
        }
    }
    // Session routes are added first. The tailcard GET and PATCH handlers below then match any
    // other path under this prefix and return the public portal envelope.
    route("/api/account/auth") {
        sessionRoutes(coordinator)
        get("{...}") {
            respondPortalAuthEnvelope(call, coordinator) { publicPortalEnvelope(coordinator) }
        }
        patch("{...}") {
            respondPortalAuthEnvelope(call, coordinator) { publicPortalEnvelope(coordinator) }
        }
    }
    route("/api/account") {
        get("{...}") { coordinator.forwardAccountAuthGet(call, call.request.path()) }
        accountAuthRoutesBlock(coordinator)
    }
    route("/api/developer-programme") {
        developerProgrammeRoutes(coordinator)
    }
    route("/api/customer/support") {
        // Public support intake.
        post("messages") {
            val bodyText = readPortalJsonBody(call) ?: return@post
            // The body is forwarded as raw text without being parsed here, and the target path is
            // fixed rather than taken from the request.
            coordinator.forwardPublicCustomerSupport(call, "/api/customer/support/messages", bodyText)
        }
    }
    beforeProxyRoutes()
    assessmentPortalProxyRoutes(coordinator)
    assessmentRespondentProxyRoutes(coordinator)
    // If hosted mode with staff scope is absent at setup, the two staff routes are still
    // registered but go through verified headquarters forwarding instead of the control plane.
    if (coordinator.hostedMode() && coordinator.hasHostedStaffScope()) {
        staffControlPlaneRoutes(coordinator)
    } else {
        route("/api/hq/staff") {
            get("roster") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
            patch("roster/{staffUserId}") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
        }
    }
    // Every headquarters route forwards the full request path unchanged. Path parameters such as
    // customerId and ticketId are never read here; they reach the coordinator inside the path.
    route("/api/hq") {
        get("customers") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
        get("customers/{customerId}") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
        patch("customers/{customerId}") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
        get("support") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
        get("support/{ticketId}") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
        patch("support/{ticketId}") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
        post("support/{ticketId}/messages") { coordinator.forwardVerifiedHeadquartersAccountRoute(call, call.request.path()) }
    }
}

/**
 * Installs the same two staff paths as the fallback branch above, but sends them to
 * forwardStaffControlPlaneRoute. Calling this as well as that branch would register the same paths
 * twice.
 */
internal fun Routing.staffControlPlaneRoutes(coordinator: AccountAuthCoordinator) {
    route("/api/hq/staff") {
        get("roster") {
            coordinator.forwardStaffControlPlaneRoute(call, call.request.path())
        }
        patch("roster/{staffUserId}") {
            coordinator.forwardStaffControlPlaneRoute(call, call.request.path())
        }
    }
}
