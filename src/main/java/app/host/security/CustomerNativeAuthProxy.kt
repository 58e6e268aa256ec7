/*
 * Proxies native-auth form posts from browser portal pages, or from desktop sign-in attempts, to
 * an identity provider's native-auth endpoints. Path checks and an Origin check decide which
 * requests qualify. customerNativeAuthRoutes registers one POST route per endpoint in
 * nativeAuthEndpoints. Each route runs a fixed order of checks: configuration, origin, content
 * type, admission, body size, form rules and, for desktop routes, the session. Only then does it
 * forward the untouched body and relay the provider's JSON reply. A supplied
 * NativeAuthProxySession switches every route to the desktop prefix and validates each request and
 * response.
 */
package app.host.security

import app.shared.contracts.http.ErrorResponse

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.parseQueryString
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.application
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.core.readText

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.logging.Logger

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

const val CUSTOMER_NATIVE_AUTH_PREFIX: String = "/api/portal/auth/native"
const val DESKTOP_NATIVE_AUTH_PREFIX: String = "/api/account/auth/native"
const val DESKTOP_OFFLINE_INITIAL_SIGN_IN_MESSAGE: String =
    "An internet connection is required for initial sign-in and account verification. Once you sign in online and download your local model, local Qwen conversations work offline."

/**
 * Endpoint suffixes shared by the route table and both path predicates, so only these suffixes are
 * ever proxied.
 */
private val nativeAuthEndpoints = setOf(
    "/oauth2/v2.0/initiate",
    "/oauth2/v2.0/challenge",
    "/oauth2/v2.0/token",
    "/oauth2/v2.0/introspect",
    "/signup/v1.0/start",
    "/signup/v1.0/challenge",
    "/signup/v1.0/continue",
    "/resetpassword/v1.0/start",
    "/resetpassword/v1.0/challenge",
    "/resetpassword/v1.0/continue",
    "/resetpassword/v1.0/submit",
    "/resetpassword/v1.0/poll_completion",
    "/register/v1.0/introspect",
    "/register/v1.0/challenge",
    "/register/v1.0/continue",
)

fun isCustomerNativeAuthPath(path: String): Boolean {
    // removePrefix returns the path unchanged when the prefix is absent, so the startsWith check
    // is what stops a bare "/oauth2/v2.0/token" from matching.
    // "/api/portal/auth/native/oauth2/v2.0/token" leaves "/oauth2/v2.0/token" and passes.
    val endpoint = path.removePrefix(CUSTOMER_NATIVE_AUTH_PREFIX)
    return path.startsWith(CUSTOMER_NATIVE_AUTH_PREFIX) && endpoint in nativeAuthEndpoints
}

fun isDesktopNativeAuthPath(path: String): Boolean {
    // The start path has no attempt id and is accepted as is; every other desktop path must be
    // prefix, then attempt id, then a known endpoint suffix.
    if (path == "$DESKTOP_NATIVE_AUTH_PREFIX/start") return true
    val prefix = "$DESKTOP_NATIVE_AUTH_PREFIX/"
    if (!path.startsWith(prefix)) return false
    val relative = path.removePrefix(prefix)
    val attemptId = relative.substringBefore('/')
    // Attempt ids are 64 lowercase hex characters.
    return attemptId.length == 64 &&
        attemptId.all { (it in '0'..'9') || (it in 'a'..'f') } &&
        relative.removePrefix(attemptId) in nativeAuthEndpoints
}

fun ApplicationCall.hasCustomerPortalOrigin(): Boolean {
    // A missing or unparsable Origin header yields false.
    val origin = try {
        request.headers[HttpHeaders.Origin]?.let(::URI)
    } catch (_: URISyntaxException) {
        null
    } ?: return false
    // The origin must be a bare scheme and authority; a path such as "/login" or any query,
    // fragment or user info rejects it.
    if (
        origin.userInfo != null ||
        origin.rawQuery != null ||
        origin.rawFragment != null ||
        origin.rawPath !in listOf("", "/")
    ) return false
    // Direct access needs the Origin authority to equal the Host header exactly, over https, or
    // over plain http only for loopback hosts.
    val sameDirectHost = origin.rawAuthority == request.headers[HttpHeaders.Host] &&
        (origin.scheme == "https" ||
            origin.scheme == "http" && origin.host in listOf("localhost", "127.0.0.1", "[::1]"))
    val forwardedHost = request.headers["X-Forwarded-Host"]?.trim()
    val forwardedProto = request.headers["X-Forwarded-Proto"]?.trim()
    // Behind a proxy, both the Origin and the forwarded host must equal one fixed host name, and
    // both the Origin scheme and the forwarded protocol must be https, compared
    // case-insensitively.
    val sameForwardedColterHq = origin.scheme.equals("https", ignoreCase = true) &&
        origin.rawAuthority?.equals("portal-host.example", ignoreCase = true) == true &&
        forwardedHost?.equals("portal-host.example", ignoreCase = true) == true &&
        forwardedProto?.equals("https", ignoreCase = true) == true
    return sameDirectHost || sameForwardedColterHq
}

fun Routing.customerNativeAuthRoutes(
    config: CustomerPortalAuthConfig?,
    suppliedClient: HttpClient? = null,
    session: NativeAuthProxySession? = null,
) {
    // Redirects are off and expectSuccess is false, so provider 3xx and error statuses come back
    // as responses for the status check below rather than being followed or thrown.
    val client = suppliedClient ?: HttpClient(CIO) {
        followRedirects = false
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 10_000
        }
    }

    // Only a client built here is closed on shutdown; a supplied client stays with its caller.
    if (suppliedClient == null) {
        application.monitor.subscribe(ApplicationStopped) {
            client.close()
        }
    }

    val admission = NativeAuthAdmission()
    val logger = Logger.getLogger("app.host.security.CustomerNativeAuthProxy")

    // With no session, routes use the customer prefix; with a session, each route captures an
    // attemptId path segment before the endpoint suffix.
    nativeAuthEndpoints.forEach { endpoint ->
        val route = if (session == null) {
            "$CUSTOMER_NATIVE_AUTH_PREFIX$endpoint"
        } else {
            "$DESKTOP_NATIVE_AUTH_PREFIX/{attemptId}$endpoint"
        }
        post(route) {
            val correlationId = UUID.randomUUID().toString()
            // Every rejection uses the same error code and carries this request's correlation id.
            suspend fun reject(status: HttpStatusCode, message: String) {
                call.response.status(status)
                call.respond(ErrorResponse("CUSTOMER_IDENTITY_UNAVAILABLE", message, correlationId))
            }

            // These headers are set before any check, so rejections carry them too.
            call.response.header(HttpHeaders.CacheControl, "no-store")
            call.response.header(HttpHeaders.Pragma, "no-cache")
            call.response.header("X-Correlation-Id", correlationId)
            if (config == null) {
                reject(HttpStatusCode.ServiceUnavailable, "Customer sign-in is not configured.")
                return@post
            }
            if (!call.hasCustomerPortalOrigin()) {
                reject(HttpStatusCode.Forbidden, "Open customer sign-in from this Acme website.")
                return@post
            }

            val contentType = call.request.contentType()
            // local.uri includes the query string, so any query on the request is refused.
            if (!contentType.match(ContentType.Application.FormUrlEncoded) || '?' in call.request.local.uri) {
                reject(HttpStatusCode.BadRequest, "Invalid customer sign-in request.")
                return@post
            }
            if (!admission.admit()) {
                call.response.header(HttpHeaders.RetryAfter, "60")
                reject(HttpStatusCode.TooManyRequests, "Too many sign-in requests. Try again in one minute.")
                return@post
            }

            // One byte past the limit is read so oversized bodies can be detected.
            val encoded = call.receiveChannel()
                .readRemaining(65_537L)
                .readText()
            // The size check counts UTF-8 bytes of the decoded text; a body of exactly 65,536
            // bytes passes, while 65,537 read bytes fail.
            if (encoded.toByteArray(Charsets.UTF_8).size > 65_536) {
                reject(HttpStatusCode.PayloadTooLarge, "The customer sign-in request is too large.")
                return@post
            }
            // 64 ampersands mean at least 65 fields, so this rejects what the parse limit of 64
            // would otherwise cut off.
            if (encoded.count { it == '&' } >= 64) {
                reject(HttpStatusCode.BadRequest, "The customer sign-in request has too many fields.")
                return@post
            }
            val form = try {
                parseQueryString(encoded, limit = 64)
            } catch (_: IllegalArgumentException) {
                reject(HttpStatusCode.BadRequest, "Invalid customer sign-in request.")
                return@post
            }
            // Scopes split on whitespace with blanks dropped; a missing scope gives an empty list,
            // which passes the scope rule.
            val scopes = form["scope"]?.split(Regex("\\s+"))?.filter { it.isNotBlank() }.orEmpty()
            val grant = form["grant_type"]
            // Each field must appear once, the client id must match the configured one, and scopes
            // must come from the allowed four. Secret, assertion, redirect and resource fields are
            // refused. At the token endpoint, grant=refresh_token needs a non-blank refresh_token;
            // the other allowed grants need a non-blank continuation_token.
            if (
                form.entries().any { it.value.size != 1 } ||
                form["client_id"] != config.clientId ||
                scopes.any { it !in setOf(config.scope, "openid", "profile", "offline_access") } ||
                form.names().any { it in setOf("client_secret", "client_assertion", "redirect_uri", "resource") } ||
                endpoint == "/oauth2/v2.0/token" && (
                    grant !in setOf("password", "oob", "mfa_oob", "continuation_token", "refresh_token") ||
                        grant != "refresh_token" && form["continuation_token"].isNullOrBlank() ||
                        grant == "refresh_token" && form["refresh_token"].isNullOrBlank()
                    )
            ) {
                reject(HttpStatusCode.BadRequest, "Invalid customer sign-in request.")
                return@post
            }

            // Customer routes have no attemptId parameter, so this is empty there; it is only
            // passed to the session.
            val attemptId = call.parameters["attemptId"].orEmpty()
            if (session != null && !session.accepts(call, endpoint, form)) {
                reject(HttpStatusCode.Conflict, "This sign-in attempt expired or changed. Start sign-in again.")
                return@post
            }
            try {
                // The original encoded body is forwarded, not a re-encoded form, and the
                // correlation id is sent as client-request-id.
                val response = client.post("${config.authority.trimEnd('/')}$endpoint") {
                    contentType(ContentType.Application.FormUrlEncoded)
                    header("client-request-id", correlationId)
                    setBody(encoded)
                }
                // One byte past the 262,144-byte limit is read so the size check below can detect
                // an oversized reply.
                val responseBody = response.bodyAsChannel()
                    .readRemaining(262_145L)
                    .readText()
                // Non-JSON text throws SerializationException, handled by the last catch; valid
                // JSON that is not an object becomes null.
                val responseJson = Json.parseToJsonElement(responseBody) as? JsonObject
                val providerContentType = response.contentType()
                // Only 2xx and 4xx statuses with a JSON content type, a body within the limit and
                // an object body are relayed; anything else becomes 502.
                if (
                    response.status.value !in 200..499 ||
                    response.status.value in 300..399 ||
                    providerContentType?.match(ContentType.Application.Json) != true ||
                    responseBody.toByteArray(Charsets.UTF_8).size > 262_144 ||
                    responseJson == null
                ) {
                    logger.warning("customer_identity correlationId=$correlationId phase=invalid_provider_response")
                    reject(HttpStatusCode.BadGateway, "Customer sign-in is temporarily unavailable. Please retry.")
                    return@post
                }
                // Only a numeric seconds value is relayed, clamped to 1..300, so 600 becomes 300
                // and 0 becomes 1; a date form parses to null and is dropped.
                val retryAfter = response.headers[HttpHeaders.RetryAfter]?.toLongOrNull()
                if (retryAfter != null) {
                    call.response.header(HttpHeaders.RetryAfter, retryAfter.coerceIn(1L, 300L).toString())
                }
                // The session inspects the provider reply and returns a violation code, or null to
                // let it through.
                val sessionViolation = if (session == null) null else {
                    session.receive(attemptId, endpoint, form, responseJson, response.status.value)
                }
                if (sessionViolation != null) {
                    logger.warning(
                        "desktop_identity correlationId=$correlationId phase=session_rejected code=$sessionViolation",
                    )
                    call.respondText(
                        "{\"error\":\"server_error\",\"error_description\":\"Your desktop sign-in could not be completed securely. Start sign-in again.\"}",
                        ContentType.Application.Json,
                        HttpStatusCode.ServiceUnavailable,
                    )
                    return@post
                }
                // The provider's status is kept, so a 400 error body reaches the client as a 400.
                call.respondText(responseBody, ContentType.Application.Json, response.status)
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation ends the call instead of producing an error
                // response.
                throw cancelled
            } catch (_: HttpRequestTimeoutException) {
                logger.warning("customer_identity correlationId=$correlationId phase=provider_timeout")
                // Desktop callers get the offline initial sign-in message instead of a retry hint,
                // both here and for I/O failures.
                reject(
                    HttpStatusCode.GatewayTimeout,
                    if (session == null) "Customer sign-in timed out. Please retry." else DESKTOP_OFFLINE_INITIAL_SIGN_IN_MESSAGE,
                )
            } catch (_: IOException) {
                logger.warning("customer_identity correlationId=$correlationId phase=provider_unavailable")
                reject(
                    HttpStatusCode.ServiceUnavailable,
                    if (session == null) "Customer sign-in is temporarily unavailable. Please retry." else DESKTOP_OFFLINE_INITIAL_SIGN_IN_MESSAGE,
                )
            } catch (_: SerializationException) {
                logger.warning("customer_identity correlationId=$correlationId phase=invalid_provider_json")
                reject(HttpStatusCode.BadGateway, "Customer sign-in is temporarily unavailable. Please retry.")
            }
        }
    }
}
