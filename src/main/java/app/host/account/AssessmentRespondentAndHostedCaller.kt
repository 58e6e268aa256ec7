/*
 * Forwards assessment respondent requests to the control plane and resolves callers who use a
 * hosted-account bearer token, as Ktor call extensions. The forwarder rejects any query string,
 * reads the correlation header and the JSON body, sends them through the coordinator, and relays
 * the upstream status, body and content type. The two bearer helpers apply the same Authorization
 * and human-principal checks.
 */
package app.host.account

import app.host.security.CustomerAccessDiagnostics
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondText

internal suspend fun ApplicationCall.forwardAssessmentRespondentRequest(
  coordinator: AccountAuthCoordinator,
  controlPlanePath: String,
) {
  // Respondent requests must not carry query parameters.
  if (request.local.uri.contains('?')) {
    respond(
      HttpStatusCode.BadRequest,
      ErrorResponse(
        code = "VALIDATION_ERROR",
        message = "Assessment respondent query parameters are not allowed",
      ),
    )
    return
  }
  // A null result stops the request here; an empty header value is later sent as a null request
  // id.
  val correlationId =
    validatedAssessmentPortalHeader("X-Correlation-Id", maximumLength = 200)
      ?: return
  val body = canonicalAssessmentPortalJsonBody() ?: return
  val result =
    coordinator.forwardAssessmentRespondentRequest(
      controlPlanePath = controlPlanePath,
      bodyJson = body,
      requestId = correlationId.ifEmpty { null },
    )
  when (result) {
    is AccountAuthControlPlaneResult.Failure ->
      respondControlPlaneFailure(result)
    is AccountAuthControlPlaneResult.Success -> {
      val response = result.value
      // A missing upstream content type falls back to JSON.
      val contentType =
        response.contentType?.let { ContentType.parse(it) }
          ?: ContentType.Application.Json
      respondText(
        text = response.body,
        contentType = contentType,
        status = HttpStatusCode.fromValue(response.status),
      )
    }
  }
}
suspend fun ApplicationCall.usesHostedAccountBearer(
  coordinator: AccountAuthCoordinator,
): Boolean {
  // Hosted mode always takes the bearer path, whatever headers are present.
  if (coordinator.hostedMode()) return true
  val authorization =
    request.headers[HttpHeaders.Authorization]
      ?.trim()
  if (!coordinator.supportsHostedPortalSession()) return false
  // The header is trimmed first, so "Bearer   " becomes "Bearer", which fails the "Bearer " prefix
  // check.
  return coordinator.status() !is AccountAuthStatus.SignedIn &&
    authorization != null &&
    authorization.startsWith("Bearer ") &&
    authorization.removePrefix("Bearer ").isNotBlank() &&
    securityPrincipal()?.human != null
}

suspend fun ApplicationCall.resolveHostedAccountCaller(): HostedAccountCaller? {
  val authorization = request.headers[HttpHeaders.Authorization]?.trim()
  val human = securityPrincipal()?.human
  // A failed check has already sent 401, so callers must stop when this returns null.
  if (
    human == null ||
    authorization == null ||
    !authorization.startsWith("Bearer ") ||
    authorization.removePrefix("Bearer ").isBlank()
  ) {
    respond(
      HttpStatusCode.Unauthorized,
      ErrorResponse(code = "UNAUTHENTICATED", message = "An authenticated caller is required"),
    )
    return null
  }
  return HostedAccountCaller(
    principal = human,
    callerAuthorization = authorization,
    correlationId = CustomerAccessDiagnostics.traceId(this) ?: request.headers["X-Correlation-Id"],
  )
}
