/*
 * Serves two staff endpoints for company settings: a GET that reads them and a PUT that changes
 * only the display name. Both run the same gate in the same order: reject any query string,
 * require a non-blank Authorization header, resolve caller authorization and a human principal,
 * read an optional correlation id, then ask the coordinator for the lifecycle-manage permission.
 * Only after that gate does the PUT parse its body. Both then get the settings service from the
 * coordinator and turn its exception into the response status and body, and each success answers
 * with the same four-field payload built from the returned settings.
 */
package app.host.account

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put

internal fun Route.founderHqCompanySettingsRoutes(coordinator: AccountAuthCoordinator) {
  get("founder-hq/settings/company") {
    // Staff routes accept no query string at all.
    if (call.request.local.uri.contains('?')) {
      call.respond(
        HttpStatusCode.BadRequest,
        ErrorResponse("VALIDATION_ERROR", "Staff query parameters are not allowed"),
      )
      return@get
    }
    // Trimming first means a header made only of spaces counts as missing and gets a 401 before
    // any principal lookup.
    if (call.request.headers[HttpHeaders.Authorization]?.trim().isNullOrEmpty()) {
      call.respond(
        HttpStatusCode.Unauthorized,
        ErrorResponse("UNAUTHENTICATED", "An authenticated caller is required"),
      )
      return@get
    }
    val callerAuthorization = call.assessmentPortalCallerAuthorization(
      coordinator.hostedMode(),
    ) ?: return@get
    // Only a principal with a human identity may go on; a missing principal and one without a
    // human part both get 401.
    val actor = securityPrincipal(call)?.human ?: run {
      call.respond(
        HttpStatusCode.Unauthorized,
        ErrorResponse("UNAUTHENTICATED", "Staff authentication required"),
      )
      return@get
    }
    val correlationId =
      call.validatedAssessmentPortalHeader("X-Correlation-Id", maximumLength = 200)
        ?.takeIf(String::isNotEmpty)
    // A committed response means an earlier step has already answered, so the handler must stop
    // rather than send a second one.
    if (call.response.isCommitted) return@get
    when (
      val failure = coordinator.verifyHostedStaffLifecycleManagePermission(
        actor,
        callerAuthorization,
        correlationId,
      )
    ) {
      is AccountAuthControlPlaneResult.Failure -> {
        call.respondControlPlaneFailure(failure)
        return@get
      }

      is AccountAuthControlPlaneResult.Success -> Unit
    }
    // A missing service throws here instead of sending any response.
    val service = coordinator.founderHqCompanySettingsService()
      ?: error("FounderHqCompanySettingsService is not wired")
    val settings = try {
      service.load()
    } catch (blocker: FounderHqCompanySettingsException) {
      call.respond(
        status = HttpStatusCode.fromValue(blocker.status),
        message = ErrorResponse(code = blocker.code, message = blocker.message),
      )
      return@get
    }
    call.respond(
      FounderHqCompanySettingsPayload(
        tenantId = settings.tenantId,
        legalName = settings.legalName,
        displayName = settings.displayName,
        version = settings.version,
      ),
    )
  }

  put("founder-hq/settings/company/display-name") {
    // Staff routes accept no query string at all.
    if (call.request.local.uri.contains('?')) {
      call.respond(
        HttpStatusCode.BadRequest,
        ErrorResponse("VALIDATION_ERROR", "Staff query parameters are not allowed"),
      )
      return@put
    }
    if (call.request.headers[HttpHeaders.Authorization]?.trim().isNullOrEmpty()) {
      call.respond(
        HttpStatusCode.Unauthorized,
        ErrorResponse("UNAUTHENTICATED", "An authenticated caller is required"),
      )
      return@put
    }
    val callerAuthorization = call.assessmentPortalCallerAuthorization(
      coordinator.hostedMode(),
    ) ?: return@put
    val actor = securityPrincipal(call)?.human ?: run {
      call.respond(
        HttpStatusCode.Unauthorized,
        ErrorResponse("UNAUTHENTICATED", "Staff authentication required"),
      )
      return@put
    }
    val correlationId =
      call.validatedAssessmentPortalHeader("X-Correlation-Id", maximumLength = 200)
        ?.takeIf(String::isNotEmpty)
    if (call.response.isCommitted) return@put
    when (
      val failure = coordinator.verifyHostedStaffLifecycleManagePermission(
        actor,
        callerAuthorization,
        correlationId,
      )
    ) {
      is AccountAuthControlPlaneResult.Failure -> {
        call.respondControlPlaneFailure(failure)
        return@put
      }

      is AccountAuthControlPlaneResult.Success -> Unit
    }
    // The body is read only after the permission check, and any failure to parse it, such as
    // malformed JSON or a missing field, becomes null and then a 400.
    val request = runCatching { call.receive<UpdateFounderHqDisplayNameRequest>() }
      .getOrNull()
    if (request == null) {
      call.respond(
        status = HttpStatusCode.BadRequest,
        message = ErrorResponse(
          code = "VALIDATION_ERROR",
          message = "Founder HQ settings update request is invalid",
        ),
      )
      return@put
    }
    val service = coordinator.founderHqCompanySettingsService()
      ?: error("FounderHqCompanySettingsService is not wired")
    val settings = try {
      // The actor id comes from the authenticated principal, not the body, while expectedVersion
      // and displayName are passed on exactly as received for the service to judge.
      service.updateDisplayName(
        expectedVersion = request.expectedVersion,
        displayName = request.displayName,
        actorUserId = actor.userId,
      )
    } catch (blocker: FounderHqCompanySettingsException) {
      call.respond(
        status = HttpStatusCode.fromValue(blocker.status),
        message = ErrorResponse(code = blocker.code, message = blocker.message),
      )
      return@put
    }
    // The reply carries the settings returned by the update, including the version it produced.
    call.respond(
      FounderHqCompanySettingsPayload(
        tenantId = settings.tenantId,
        legalName = settings.legalName,
        displayName = settings.displayName,
        version = settings.version,
      ),
    )
  }
}
