/*
 * Supports a portal-forwarding route by checking the caller's Authorization header, turning the
 * route's tail path into a control-plane path, and validating single request headers. The
 * validating functions send the error response themselves and return null, so a caller must stop
 * handling the request on null. Path mapping forwards only a fixed set of leading segments and
 * rewrites "platform" paths. A query string blocks forwarding unless it is the refresh flag on a
 * checkout path.
 */
package app.host.account

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

// Returns the caller's Authorization header; in hosted mode a bearer token from an
// authenticated principal is required, otherwise 401 is sent and null returned.
suspend fun ApplicationCall.assessmentPortalCallerAuthorization(
    hostedMode: Boolean = false,
): String? {
    // Trimming comes first, so surrounding whitespace cannot defeat the prefix check. Outside
    // hosted mode the trimmed value, or null, is returned unchecked.
    val authorization = request.headers[HttpHeaders.Authorization]?.trim()
    if (!hostedMode) return authorization
    // The prefix match is case-sensitive, so "bearer abc" fails. "Bearer   " trims to "Bearer",
    // which lacks the trailing space and fails too.
    return if (
        securityPrincipal(this) != null &&
        authorization?.startsWith("Bearer ") == true &&
        authorization.removePrefix("Bearer ").isNotBlank()
    ) {
        authorization
    } else {
        respond(
            HttpStatusCode.Unauthorized,
            ErrorResponse(
                code = "UNAUTHENTICATED",
                message = "An authenticated caller is required",
            ),
        )
        // Null here means the 401 has already been sent.
        null
    }
}

// Maps the tail path of a portal request onto the control-plane path, or null when
// the path (or its query string) is not forwarded.
internal fun ApplicationCall.portalControlPlanePath(): String? {
    val path = tailPathSegments()
    // The trailing elvis returns null for any unknown first segment and for tenant portal-artifact
    // paths.
    val normalized = when (path.firstOrNull()) {
        "tenants" -> path.takeUnless(::isHostOwnedPortalArtifactPath)
        "assessment-customer-invitations", "assessment-invitations" -> path
        "platform" -> when {
            path == listOf("platform", "assessment-commercial") -> {
                listOf("assessment-commercial")
            }
            path.size >= 2 && path[1] == "catalogue-pricing" -> path.drop(1)
            path.size >= 2 && path[1] == "developer-programme" -> {
                // For example, platform/developer-programme/apps becomes
                // /hq/developer-programme/apps.
                listOf("hq") + path.drop(1)
            }
            path.size == 6 &&
                path[1] == "tenants" &&
                path[3] == "assessment-orders" &&
                path[5] in setOf(
                    "payments",
                    "administrative-release",
                    "purchase-order-review",
                ) -> {
                // For example, platform/tenants/t1/assessment-orders/o9/payments becomes
                // /assessment-commercial/tenants/t1/orders/o9/payments.
                listOf(
                    "assessment-commercial", "tenants", path[2], "orders", path[4], path[5],
                )
            }
            path.size == 8 &&
                path[1] == "tenants" &&
                path[3] == "assessment-orders" &&
                path[5] == "payments" &&
                path[7] == "reverse" -> {
                listOf(
                    "assessment-commercial",
                    "tenants",
                    path[2],
                    "orders",
                    path[4],
                    "payments",
                    path[6],
                    "reverse",
                )
            }
            else -> path
                .drop(1)
                .takeIf { it.firstOrNull() == "assessment-commercial" }
        }
        else -> null
    } ?: return null
    val normalizedPath = normalized.joinToString(prefix = "/", separator = "/")
    val queryNames = request.queryParameters.names()
    if (queryNames.isEmpty()) return normalizedPath
    // The test uses the original path, not the rewritten one. For example,
    // tenants/t1/assessment-orders/o9/revolut-checkout?refresh=true is forwarded with
    // ?refresh=true. refresh=false, a repeated refresh or any extra parameter returns null.
    val refreshCheckout = path.size == 5 &&
        path[0] == "tenants" &&
        path[2] == "assessment-orders" &&
        path[4] == "revolut-checkout"
    if (
        !refreshCheckout ||
        queryNames != setOf("refresh") ||
        request.queryParameters.getAll("refresh") != listOf("true")
    ) {
        return null
    }
    return "$normalizedPath?refresh=true"
}

/**
 * Matches tenants/{id}/portal-artifacts and every path below it.
 */
private fun isHostOwnedPortalArtifactPath(path: List<String>): Boolean =
    path.size >= 3 && path[0] == "tenants" && path[2] == "portal-artifacts"

// Splits the "path" tail parameters into segments; any blank segment yields an empty list.
private fun ApplicationCall.tailPathSegments(): List<String> {
    val raw = parameters.getAll("path").orEmpty()
        .flatMap { value -> value.split('/') }
    // "a//b" splits to a, "", b, so the whole path becomes empty. The mapper then finds no first
    // segment and returns null.
    return raw.takeIf { it.isNotEmpty() && it.none(String::isBlank) } ?: emptyList()
}

/**
 * An absent header gives "". A present value is trimmed and returned if non-empty, within
 * maximumLength and free of characters below space and of DEL. Anything else sends 400 and returns
 * null. A header of only spaces is therefore rejected, while a missing one is not.
 */
internal suspend fun ApplicationCall.validatedAssessmentPortalHeader(
    name: String,
    maximumLength: Int,
): String? {
    val value = request.headers[name] ?: return ""
    val normalized = value.trim()
    if (
        normalized.isNotEmpty() &&
        normalized.length <= maximumLength &&
        normalized.none { it < ' ' || it == '\u007f' }
    ) {
        return normalized
    }
    respond(
        HttpStatusCode.BadRequest,
        ErrorResponse("VALIDATION_ERROR", "$name header is invalid"),
    )
    return null
}
