/*
 * Decides whether a staff request with a given proxy method may reach a given control-plane path
 * through the assessment portal proxy. It rejects malformed paths, splits the rest into segments,
 * then walks an ordered list of route rules where the first rule matching the segment pattern
 * returns its method decision. Some tenant-scoped route families are handed to
 * AssessmentPortalProxyAllowlist.allows with the unchanged path. Anything no rule matches is
 * denied, and no state is kept between calls.
 */
package app.host.account

/**
 * Control-plane staff routes, and the methods for each, allowed through the assessment portal proxy.
 */
object StaffControlPlaneProxyAllowlist {
  /**
   * Rules return on first match, so a path caught by an earlier, narrower rule never reaches a
   * broader one below it; inserting a rule above an existing one can change what that path allows.
   */
  fun allows(method: AssessmentPortalProxyMethod, controlPlanePath: String): Boolean {
    // Requires an absolute path and refuses any with a query or fragment marker, so the rules
    // below see only the path part.
    if (!controlPlanePath.startsWith('/') || controlPlanePath.contains('?') || controlPlanePath.contains('#')) return false
    // Dropping the leading slash before splitting keeps the first segment from being empty:
    // "/hq/enterprise-operations" becomes ["hq", "enterprise-operations"]. Doubled or trailing
    // slashes still yield empty segments, which go to the check below.
    val segments = controlPlanePath.removePrefix("/").split('/')
    // A single segment rejected by isSafeAssessmentPortalSegment denies the whole path before any
    // rule runs.
    if (
      segments.any { value ->
        !isSafeAssessmentPortalSegment(value)
      }
    ) return false
    if (segments == listOf("auth", "staff", "me")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("hq", "developer-programme", "submissions")) {
      return method == AssessmentPortalProxyMethod.GET
    }
    // Index 3 is not checked here or in similar rules below, so any segment that passed the check
    // above fits there; "/hq/developer-programme/developers/d1/verify" allows POST only.
    if (
      segments.size == 5 &&
      segments[0] == "hq" &&
      segments[1] == "developer-programme" &&
      segments[2] == "developers" &&
      segments[4] in setOf("verify", "lifecycle")
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 5 &&
      segments[0] == "hq" &&
      segments[1] == "developer-programme" &&
      segments[2] == "packages" &&
      segments[4] in setOf("decision", "lifecycle", "controlled-install")
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments == listOf("hq", "marketplace-commerce", "overview") ||
      segments == listOf("hq", "marketplace-commerce", "revolut-capabilities")
    ) return method == AssessmentPortalProxyMethod.GET
    // Commission policy accepts PUT or POST; GET on it is denied here, not handed on to later
    // rules.
    if (segments == listOf("hq", "marketplace-commerce", "commission-policy")) {
      return method in setOf(
        AssessmentPortalProxyMethod.PUT,
        AssessmentPortalProxyMethod.POST,
      )
    }
    if (
      segments.size == 5 &&
      segments[0] == "hq" &&
      segments[1] == "marketplace-commerce" &&
      segments[2] == "packages" &&
      segments[4] == "activate-sales"
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 5 &&
      segments[0] == "hq" &&
      segments[1] == "marketplace-commerce" &&
      segments[2] == "payouts" &&
      segments[4] == "decision"
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 5 &&
      segments[0] == "hq" &&
      segments[1] == "marketplace-commerce" &&
      segments[2] == "orders" &&
      segments[4] == "chargeback"
    ) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("founder-hq", "operations", "health")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("founder-hq", "guardians", "health")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("founder-hq", "reporting", "customers", "search")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("founder-hq", "reporting", "customers", "summary")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("founder-hq", "reporting", "invoices", "search")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("founder-hq", "reporting", "classifications")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("founder-hq", "reporting", "enterprise-operations")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("hq", "enterprise-operations")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("licensing", "vouchers")) return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
    // "licensing/vouchers/page/revoke" matches this GET rule first, so the revoke rule on the next
    // line never grants POST for it.
    if (segments.size == 4 && segments.take(3) == listOf("licensing", "vouchers", "page")) return method == AssessmentPortalProxyMethod.GET
    if (segments.size == 4 && segments.take(2) == listOf("licensing", "vouchers") && segments[3] == "revoke") return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("customer-registrations")) return method == AssessmentPortalProxyMethod.GET
    if (segments.size == 3 && segments[0] == "customer-registrations" && segments[2] == "approve") return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("assessment-commercial")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("assessment-commercial", "catalogue")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("assessment-commercial", "customers", "account-owners")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("assessment-commercial", "definition", "v1", "plan")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("assessment-commercial", "definition", "v1", "base-price")) return method == AssessmentPortalProxyMethod.GET
    if (segments == listOf("assessment-commercial", "definition", "v1", "apply")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("assessment-commercial", "definition", "v1", "base-price", "publish")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("assessment-commercial", "benchmark", "cohorts", "evaluate")) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("assessment-commercial", "benchmark", "controlled-fixtures")) return method == AssessmentPortalProxyMethod.POST
    // Checked before the tenants delegation further down, so this export shape is decided here as
    // POST only, not by AssessmentPortalProxyAllowlist.
    if (
      segments.size == 6 &&
      segments[0] == "tenants" &&
      segments[2] == "assessments" &&
      segments[4] == "benchmark" &&
      segments[5] == "export"
    ) return method == AssessmentPortalProxyMethod.POST
    if (segments == listOf("customer-profiles")) return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
    // Must stay above the general two-segment customer-profiles rule below, or "archived" would be
    // treated like any other second segment and gain PUT.
    if (segments == listOf("customer-profiles", "archived")) return method == AssessmentPortalProxyMethod.GET
    // Likewise "customer-profiles/archived/archive" hits this GET-only rule before the
    // deactivate/archive POST rule.
    if (segments.size == 3 && segments[0] == "customer-profiles" && segments[1] == "archived") return method == AssessmentPortalProxyMethod.GET
    if (segments.size == 2 && segments[0] == "customer-profiles") return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT)
    if (segments.size == 3 && segments[0] == "customer-profiles" && segments[2] in setOf("deactivate", "archive")) return method == AssessmentPortalProxyMethod.POST
    if (segments.size == 4 && segments[0] == "customer-profiles" && segments[2] == "settings" && segments[3] == "company") return method == AssessmentPortalProxyMethod.GET
    if (
      segments.size == 5 &&
      segments[0] == "customer-profiles" &&
      segments[2] == "settings" &&
      segments[3] == "company" &&
      segments[4] == "display-name"
    ) return method == AssessmentPortalProxyMethod.PUT
    if (segments == listOf("assessment-commercial", "customers")) return method in setOf(
      AssessmentPortalProxyMethod.GET,
      AssessmentPortalProxyMethod.POST,
    )
    // Any third segment under customers allows GET; the bare two-segment path is settled just
    // above with GET or POST.
    if (segments.size == 3 && segments.take(2) == listOf("assessment-commercial", "customers")) return method == AssessmentPortalProxyMethod.GET
    if (
      segments.size == 5 &&
      segments.take(2) == listOf("assessment-commercial", "customers") &&
      segments[3] == "invitation" &&
      segments[4] in setOf("resend", "revoke")
    ) return method == AssessmentPortalProxyMethod.POST
    // Four segments allow GET or POST on offers; a fifth segment narrows to GET, and six segments
    // ending in a known action allow POST.
    if (segments.size == 4 && segments.take(2) == listOf("assessment-commercial", "tenants") && segments[3] == "offers") {
      return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
    }
    if (segments.size == 5 && segments.take(2) == listOf("assessment-commercial", "tenants") && segments[3] == "offers") {
      return method == AssessmentPortalProxyMethod.GET
    }
    if (
      segments.size == 6 &&
      segments[0] == "assessment-commercial" &&
      segments[1] == "tenants" &&
      segments[3] == "offers" &&
      segments[5] in setOf("transition", "scope-approval", "pricing-approval", "commercial-approval")
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 6 &&
      segments[0] == "assessment-commercial" &&
      segments[1] == "tenants" &&
      segments[3] == "orders" &&
      segments[5] == "invoice"
    ) return method == AssessmentPortalProxyMethod.GET
    // The seventh segment picks both route and method: "deliveries" needs GET, "resend" needs
    // POST, and any other value returns false here instead of reaching the tenant delegation
    // below.
    if (
      segments.size == 7 &&
      segments[0] == "assessment-commercial" &&
      segments[1] == "tenants" &&
      segments[3] == "orders" &&
      segments[5] == "invoice"
    ) return (segments[6] == "deliveries" && method == AssessmentPortalProxyMethod.GET) ||
      (segments[6] == "resend" && method == AssessmentPortalProxyMethod.POST)
    // Other tenant-scoped assessment-commercial paths of three or more segments are delegated with
    // the original path string, and the delegate's answer is returned as is.
    if (
      segments.size >= 3 &&
      segments[0] == "assessment-commercial" &&
      segments[1] == "tenants"
    ) return AssessmentPortalProxyAllowlist.allows(method, controlPlanePath)
    // Tenant paths are delegated only when the third segment names one of these areas; other
    // tenant paths continue down and, with no match, end at the final false.
    if (
      segments.size >= 3 &&
      segments[0] == "tenants" &&
      segments[2] in setOf(
        "assessments",
        "soren-services",
        "soren-service-orders",
        "financial-control-centre",
        "calder",
        "revolut-business",
      )
    ) return AssessmentPortalProxyAllowlist.allows(method, controlPlanePath)
    if (segments.size == 3 && segments[0] == "staff-licensing" && segments[1] == "tenants") return method == AssessmentPortalProxyMethod.GET
    if (
      segments.size == 4 &&
      segments[0] == "staff-licensing" &&
      segments[1] == "tenants" &&
      segments[3] == "seat-pools"
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 6 &&
      segments[0] == "staff-licensing" &&
      segments[1] == "tenants" &&
      segments[3] == "seat-pools" &&
      segments[5] == "assignments"
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 6 &&
      segments[0] == "staff-licensing" &&
      segments[1] == "tenants" &&
      segments[3] == "seat-assignments" &&
      segments[5] in setOf("release", "reassign")
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 5 &&
      segments[0] == "staff-licensing" &&
      segments[1] == "tenants" &&
      segments[3] == "licenses" &&
      segments[4] == "issue"
    ) return method == AssessmentPortalProxyMethod.POST
    if (
      segments.size == 6 &&
      segments[0] == "staff-licensing" &&
      segments[1] == "tenants" &&
      segments[3] == "licenses" &&
      segments[5] == "revoke"
    ) return method == AssessmentPortalProxyMethod.POST
    // Every commercial-admin/vouchers path is settled here: only three-segment create, search or
    // revoke with POST pass, so these paths never reach the broader commercial-admin rule below.
    if (segments.size >= 2 && segments[0] == "commercial-admin" && segments[1] == "vouchers") {
      return segments.size == 3 && segments[2] in setOf("create", "search", "revoke") && method == AssessmentPortalProxyMethod.POST
    }
    // PUT is granted only at exactly three segments with one of these collections second; anything
    // else goes on to the next rule.
    if (segments.size == 3 && segments[0] == "commercial-admin" && segments[1] in setOf("bundles", "executives", "capabilities", "services", "scope-policies", "intake-templates") && method == AssessmentPortalProxyMethod.PUT) {
      return true
    }
    // Remaining commercial-admin paths of any depth allow GET or POST, so a PUT that missed the
    // rule above, such as on "commercial-admin/bundles/b1/x", is denied here.
    if (segments.isNotEmpty() && segments[0] == "commercial-admin") return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
    // Default deny for any path no rule names.
    return false
  }
}
