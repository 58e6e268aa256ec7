package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.accountAuthRoutes
import app.host.account.staffControlPlaneRoutes
import app.host.executive.ExecutionStateService
import app.host.executive.WorkItemExecutorService
import app.host.executive.executiveWorkspaceRoutes
import app.host.license.LicenseAuthority
import app.host.license.LicenseCache
import app.host.license.LicenseRuntimeEnvironment
import app.host.license.LicenseVerifier
import app.host.model.DevModelAdapter
import app.host.model.RegistryBackedModelAdapterResolver
import app.host.module.auth.KtorHttpExecutor
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.TenantMembershipRepository
import app.host.security.AuthIdentityProvider
import app.host.security.CustomerPortalAuthConfig
import app.host.security.DefaultKeychainStore
import app.host.security.DevAuthIdentityProvider
import app.host.security.EntraIdConfig
import app.host.security.EntraIdJwtValidator
import app.host.security.HostedIdentityConfigurationException
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuthentication
import app.host.security.SqliteApprovalBindingStore
import app.host.security.customerPortalAuthRoutes
import app.host.security.resolveCustomerPortalAuthConfig
import app.host.security.validateCustomerPortalIdentityConfiguration
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingPipelineCall
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import kotlinx.datetime.Clock

private val log = org.slf4j.LoggerFactory.getLogger("app.host.Main")

/**
 * Starts the local host: opens the SQLite store under APP_DATA_DIR (migrations run inside
 * Database.open), joins the credential store, licence, security audit and sign-in, and serves
 * HTTP on HOST_PORT until the process is stopped.
 */
fun main() {
    val hostedMode = System.getenv("COLTER_HOSTED_MODE")?.equals("true", ignoreCase = true) == true
    val dataDir = File(
        System.getenv("APP_DATA_DIR")?.trim()?.takeIf { it.isNotEmpty() }
            ?: File(System.getProperty("user.home"), "Library/Application Support/Colter").absolutePath,
    )
    dataDir.mkdirs()
    val database = Database.open(File(dataDir, "colter.db").absolutePath)

    val credentialStore = DefaultKeychainStore(failClosedWhenKeychainUnavailable = hostedMode)
    val licenseVerifier = LicenseVerifier()
    val cpBaseUrl = System.getenv("COLTER_CP_BASE_URL") ?: "http://127.0.0.1:8791"
    if (LicenseRuntimeEnvironment.fromControlPlane(cpBaseUrl).fetchesControlPlanePublicKey) {
        LicenseAuthority.installControlPlanePublicKey(cpBaseUrl, licenseVerifier)
    }
    // The executive runtime takes this as its RuntimeEntitlementGate.
    val licenseAuthority = LicenseAuthority(licenseVerifier, LicenseCache(credentialStore), credentialStore)
    val licence = licenseAuthority.evaluate(licenseAuthority.signedInBinding())
    log.info(
        "licence state={} reason={} commercialExecutionAllowed={}",
        licence.state, licence.reason, licence.commercialExecutionAllowed,
    )

    try {
        SecurityAuditService(database).reconcileAtStartup()
    } catch (refused: HostedIdentityConfigurationException) {
        // The message alone hides the snapshot that the COLTER_SECURITY_AUDIT_* consent must name: the detail.
        log.error("security audit refused the start: code={} detail={}", refused.code, refused.detail)
        throw refused
    }
    log.info("security audit chain reconciled")

    val identityProvider: AuthIdentityProvider? =
        if (System.getenv("DEV_AUTH_ENABLED") == "true") DevAuthIdentityProvider()
        else EntraIdConfig.fromEnv()?.let(::EntraIdJwtValidator)
    val portalConfig = resolveCustomerPortalAuthConfig(
        portalConfig = CustomerPortalAuthConfig.fromEnv(),
        desktopConfig = null,
        hostedMode = hostedMode,
        hasDedicatedPortalSettings = CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
    )
    if (hostedMode && portalConfig != null) {
        EntraIdConfig.fromCustomerPortalEnv()?.let { validateCustomerPortalIdentityConfiguration(it, portalConfig) }
    }

    // Work items run on the local development model; the licence gates every run before the model.
    val executiveRepository = ExecutiveRepository(database)
    val devModelAdapter = DevModelAdapter()
    val modelAdapters = RegistryBackedModelAdapterResolver(mapOf(devModelAdapter.modelId to devModelAdapter), devModelAdapter)
    val workItemExecutor = WorkItemExecutorService(
        stateService = ExecutionStateService(executiveRepository),
        executiveRepository = executiveRepository,
        approvalStore = SqliteApprovalBindingStore { database.withConnection { it } },
        modelAdapterProvider = modelAdapters::resolve,
        entitlementGate = licenseAuthority,
    )

    val httpExecutor = KtorHttpExecutor()
    val coordinator = AccountAuthCoordinator(
        httpExecutor, credentialStore, database,
        executiveWorkspaceAccountRoutes = executiveWorkspaceRoutes(executiveRepository, workItemExecutor),
    )
    provisionFounderHqTenant(database, coordinator.founderHqTenantId)

    val port = System.getenv("HOST_PORT")?.trim()?.toIntOrNull() ?: 8790
    embeddedServer(Netty, port = port) {
        monitor.subscribe(ApplicationStopped) {
            coordinator.close()
            httpExecutor.close()
            database.close()
        }
        module(identityProvider, portalConfig, coordinator)
    }.start(wait = true)
}

/**
 * Provisions the founder tenant that COLTER_FOUNDER_HQ_TENANT_ID names, its id as its name, when the
 * store does not have it, so its company settings are read and renamed from the start.
 */
internal fun provisionFounderHqTenant(database: Database, tenantId: String?) {
    val tenants = TenantMembershipRepository(database)
    if (tenantId == null || tenants.findTenant(tenantId) != null) return
    // Bound to no Entra tenant: a blank Entra tenant id matches no signed-in identity.
    tenants.upsertTenant(ProvisionedTenant(tenantId, tenantId, "", Clock.System.now(), ProvisionedTenantStatus.ACTIVE))
}

/** The one place that installs the program's plugins and routes; tests run the same module. */
fun Application.module(
    identityProvider: AuthIdentityProvider? = null,
    portalConfig: CustomerPortalAuthConfig? = null,
    coordinator: AccountAuthCoordinator? = null,
) {
    install(ContentNegotiation) { json() }
    install(SecurityAuthentication) { this.identityProvider = identityProvider }
    routing {
        // A path id that decodes to a separator, a query or fragment mark, or a dot segment would
        // name another upstream path once a route builds one from it, so it is refused first.
        install(
            createRouteScopedPlugin("PathIds") {
                onCall { call ->
                    if ((call as? RoutingPipelineCall)?.pathParameters?.entries().orEmpty().any { (_, ids) -> ids.any { it.trim() in setOf(".", "..") || it.any { c -> c in "/?#" } } }) {
                        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "path id is invalid"))
                    }
                }
            },
        )
        customerPortalAuthRoutes(portalConfig)
        if (coordinator != null) {
            accountAuthRoutes(coordinator) {
                // The staff and developer-programme blocks sit under /api, before the proxy routes.
                route("/api") {
                    accountAuthRoutes(coordinator)
                    staffControlPlaneRoutes(coordinator)
                }
            }
        }
    }
}
