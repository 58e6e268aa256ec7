/*
 * Decides whether a control-plane request, given as an HTTP method and a path with an optional
 * query string, may be forwarded by the hosted-account proxy. The single entry point first rejects
 * malformed paths and splits the path into segments and a query. Requests that carry a query are
 * routed to per-route parameter checks. Requests without one are matched against a table of exact
 * segment lists and positional patterns, where segment 1 is usually a tenant id. The object holds
 * no state, so results depend only on the two arguments, and unmatched input is refused.
 */
package app.host.account

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object HostedAccountProxyAllowlist {
    /**
     * Every path that returns true also requires a specific method, so a path that is allowed for
     * GET is still refused for POST unless a branch lists both; the shared segment predicate
     * isSafeAssessmentPortalSegment gates each path segment and several query values.
     */
    fun allows(method: AssessmentPortalProxyMethod, controlPlanePath: String): Boolean {
        // Only allowlisted control-plane paths are forwardable; anything else is denied.
        // Paths are allowlisted segment-wise and query parameters are value-restricted.
        if (!controlPlanePath.startsWith('/') || controlPlanePath.contains('#')) return false
        // Only the first '?' splits path from query, so in "/a?x=1?y" the query is "x=1?y", and
        // that whole string is what the query rules below inspect.
        val path = controlPlanePath.substringBefore('?')
        // With no '?' the query becomes "", which only matters inside the hasQuery branch.
        val query = controlPlanePath.substringAfter('?', missingDelimiterValue = "")
        // hasQuery is taken from the raw string rather than from the query's length, so
        // "/account/me?" counts as having a query; its empty query then fails every query rule,
        // including the final tenantId check, and the path is denied even though "/account/me"
        // alone is allowed.
        val hasQuery = controlPlanePath.contains('?')
        // After removing one leading slash the rest is split on '/', so "/tenants/t1/usage" gives
        // ["tenants", "t1", "usage"], while "/" gives [""] and "/a//b" gives an empty middle
        // segment; these empty segments go through the same safety check as the others.
        val segments = path.removePrefix("/").split('/')
        // A single unsafe segment denies the whole path.
        if (segments.any { !isSafeAssessmentPortalSegment(it) }) return false
        // Any path whose tenant segment starts with the "__bench_" prefix is refused, for every
        // method and whether or not a query is present, before any route is matched.
        if (segments.size >= 2 && segments[0] == "tenants" && segments[1].startsWith("__bench_")) return false
        // Inside this block every branch returns, so a query-bearing request never reaches the
        // query-free table below, and each route accepts only the query shapes written here.
        if (hasQuery) {
            // These list paths accept nothing but a single bounded limit parameter.
            if ((segments.size == 3 && segments[0] == "tenants" && segments[2] in setOf("audit-history", "model-usage-ledger")) ||
                (segments.size == 4 && segments[0] == "tenants" && segments[2] == "model-policy" && segments[3] == "history")
            ) {
                // removePrefix leaves the string unchanged when the prefix is absent, so the
                // startsWith test on the next line is what actually enforces the parameter name.
                // Example: "limit=50" gives 50, which is in range, so GET is allowed; "limit=0",
                // "limit=251" and "limit=50&x=1" are all denied.
                val limit = query.removePrefix("limit=").toIntOrNull()
                return method == AssessmentPortalProxyMethod.GET && query.startsWith("limit=") && !query.contains('&') && limit in 1..250
            }
            if (segments.size == 3 && segments[0] == "tenants" && segments[2] == "enterprise-directory") {
                // Only these eight parameter names are accepted. A repeated key is not refused
                // here, unlike in the discover branch, so "role=a&role=b" passes if each value
                // passes.
                val keys = setOf("departmentId", "groupId", "role", "status", "licenceStatus", "search", "offset", "limit")
                // split never returns an empty list, so an empty query yields [""], which the
                // separator check on that entry then denies.
                val pairs = query.split('&')
                if (pairs.isEmpty()) return false
                pairs.forEach { pair ->
                    val separator = pair.indexOf('=')
                    // indexOf returns -1 for "abc" and 0 for "=abc"; both are refused, so every
                    // pair needs a non-empty key followed by '='.
                    if (separator <= 0) return false
                    val key = pair.substring(0, separator)
                    // Only the first '=' separates key from value, so "role=a=b" yields the value
                    // "a=b", which then has to pass the value checks in the else branch.
                    val value = pair.substring(separator + 1)
                    // The 1024-character cap applies to the raw, still-encoded value of every key.
                    // The search value can therefore be up to 1024 encoded characters, while its
                    // decoded form is limited to 255 further down.
                    if (key !in keys || value.isEmpty() || value.length > 1024) return false
                    when (key) {
                        // Number-only, non-negative offset.
                        "offset" -> if ((value.toIntOrNull() ?: -1) < 0) return false
                        "limit" -> { val l = value.toIntOrNull() ?: 0; if (l !in 1..1000) return false }
                        "search" -> {
                            // URLDecoder.decode throws IllegalArgumentException on a malformed
                            // escape such as "%zz"; runCatching turns that into null, and the
                            // elvis operator returns false from allows. Note that '+' decodes to a
                            // space.
                            val decoded = runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8) }.getOrNull()
                                ?: return false
                            // Only search is checked after decoding. "+++" decodes to three spaces
                            // and is refused as blank, and "%0A" decodes to a newline, which is
                            // refused as an ISO control character.
                            if (decoded.isBlank() || decoded.length > 255 || decoded.any(Char::isISOControl)) return false
                        }
                        else -> if (value.length > 255 || !isSafeAssessmentPortalSegment(value)) return false
                    }
                }
                // The method is tested only after every pair has passed, so an invalid query is
                // refused whatever the method is.
                return method == AssessmentPortalProxyMethod.GET
            }
            if (segments.size == 4 && segments[0] == "tenants" && segments[2] == "enterprise-agents" && segments[3] == "discover") {
                // Pairs without '=' or with an empty key deny the request, as in the directory
                // branch. A repeated key also denies it, so "surface=X&surface=WEB" is rejected.
                val pairs = query.split('&').map { pair -> pair.indexOf('=').takeIf { it > 0 }?.let { pair.substring(0, it) to pair.substring(it + 1) } ?: return false }
                // Comparing the number of distinct keys with the number of pairs catches any
                // repeat. Without this check, toMap on the next line would keep the last value and
                // hide the earlier ones.
                if (pairs.map { it.first }.toSet().size != pairs.size) return false
                val values = pairs.toMap()
                // surface is required because a missing key gives null, which is not in the set.
                // locationCode is optional but must pass the segment predicate when present.
                // Example: "surface=WEB&locationCode=X1" can pass on GET, but "locationCode=X1"
                // alone is refused.
                return method == AssessmentPortalProxyMethod.GET && values.keys.all { it == "surface" || it == "locationCode" } && values["surface"] in setOf("DESKTOP", "MOBILE", "WEB") && (values["locationCode"] == null || isSafeAssessmentPortalSegment(values["locationCode"]!!))
            }
            if ((segments.size == 3 && segments[0] == "tenants" && segments[2] == "conversations") ||
                (segments.size == 4 && segments[0] == "tenants" && segments[2] == "conversations") ||
                (segments.size == 4 && segments[0] == "tenants" && segments[2] == "agents" && segments[3] == "discoverable")
            ) {
                // The whole query must equal one of three exact strings, so added parameters, a
                // different order or lowercase values such as "surface=web" are all refused. The
                // 4-segment conversation form takes any value in segment 3.
                return method == AssessmentPortalProxyMethod.GET && query in setOf("surface=DESKTOP", "surface=MOBILE", "surface=WEB")
            }
            if (segments.size == 4 && segments[0] == "tenants" && segments[2] == "model-policy" && segments[3] == "resolve") {
                // Every key is optional and no key is required, but any key outside this set
                // denies the request.
                val keys = setOf("departmentId", "groupId", "agentId", "taskCategory", "taskType", "surface", "clientSurface")
                val pairs = query.split('&')
                if (pairs.isEmpty()) return false
                pairs.forEach { pair ->
                    val separator = pair.indexOf('=')
                    if (separator <= 0) return false
                    val key = pair.substring(0, separator); val value = pair.substring(separator + 1)
                    // All resolve values, unlike directory search, must pass the segment predicate
                    // and stay within 255 characters. Repeated keys are not checked for here.
                    if (key !in keys || value.isEmpty() || value.length > 255 || !isSafeAssessmentPortalSegment(value)) return false
                }
                return method == AssessmentPortalProxyMethod.GET
            }
            if (segments.size == 4 && segments[0] == "tenants" && segments[2] == "model-policy" && segments[3] == "history") {
                val limit = query.removePrefix("limit=").toIntOrNull()
                return method == AssessmentPortalProxyMethod.GET && query.startsWith("limit=") && !query.contains('&') && limit in 1..250
            }
            // These ledger and audit listings follow the same single-parameter rule: "limit=100"
            // on GET is allowed, while any additional parameter is refused.
            if (segments.size == 3 && segments[0] == "tenants" && segments[2] in setOf("model-usage-ledger", "tool-execution-audit", "usage")) {
                val limit = query.removePrefix("limit=").toIntOrNull()
                return method == AssessmentPortalProxyMethod.GET && query.startsWith("limit=") && !query.contains('&') && limit in 1..250
            }
            // This is the fallback for every other query-bearing path: the query must be exactly
            // one tenantId parameter whose value passes the segment predicate. Example:
            // "/billing/subscription?tenantId=t1" is allowed for GET, while "tenantId=t1&x=1" is
            // refused because the value contains '&'.
            val tenantId = query.removePrefix("tenantId=")
            val validTenantQuery = query.startsWith(
                "tenantId=",
            ) && !tenantId.contains('&') && isSafeAssessmentPortalSegment(tenantId)
            // The && short-circuits, so an invalid tenant query is refused before the route is
            // looked at, and any path not listed here is refused even when its tenantId query is
            // valid.
            return validTenantQuery && when {
                segments == listOf("billing", "subscription") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("billing", "growth-telemetry") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("catalogue", "products") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("billing", "portal") -> method == AssessmentPortalProxyMethod.GET
                // This branch covers both the invoice list and a single invoice addressed by a
                // third segment, for example "/billing/invoices/inv1?tenantId=t1".
                segments == listOf("billing", "invoices") ||
                    (segments.size == 3 && segments[0] == "billing" && segments[1] == "invoices") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("customer", "support", "feedback") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("account", "privacy-requests") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("account", "privacy-requests", "export") -> method == AssessmentPortalProxyMethod.GET
                else -> false
            }
        }
        // This is the table for requests without a query. Matching on when(segments) uses List
        // equality, so a branch matches only when the count, order and spelling of every element
        // agree; "/account/me/" fails because its extra empty segment makes the list longer.
        return when (segments) {
            listOf("account", "me") -> method == AssessmentPortalProxyMethod.GET
            listOf("customer", "support", "feedback") -> method == AssessmentPortalProxyMethod.POST
            listOf("account", "privacy-requests") -> method == AssessmentPortalProxyMethod.POST
            listOf("account", "person-foundation") -> method == AssessmentPortalProxyMethod.GET
            // Registration and email verification each accept both GET and POST on the same path,
            // while their deeper sub-paths accept only POST.
            listOf("account", "registration") ->
                method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
            listOf("account", "registration", "native-complete") -> method == AssessmentPortalProxyMethod.POST
            listOf("account", "email-verification") ->
                method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
            listOf("account", "email-verification", "confirm") -> method == AssessmentPortalProxyMethod.POST
            listOf("account", "workspace") -> method == AssessmentPortalProxyMethod.GET
            listOf("account", "entitlement") -> method == AssessmentPortalProxyMethod.GET
            listOf("account", "entitlement", "trial") -> method == AssessmentPortalProxyMethod.POST
            listOf("account", "entitlement", "vouchers", "preview") -> method == AssessmentPortalProxyMethod.POST
            listOf("account", "entitlement", "vouchers", "redeem") -> method == AssessmentPortalProxyMethod.POST
            listOf("tenants") -> method == AssessmentPortalProxyMethod.GET
            else -> when {
                // "/tenants/{id}" is a read-only lookup, which is different from the bare
                // "/tenants" list handled above.
                segments.size == 2 && segments[0] == "tenants" -> method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "workspace-policy" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT)
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "profile" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT)
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "transfer-ownership" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "identity-status" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "workspace-context" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "switch-workspace" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "seat-request" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "enterprise-directory" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "memberships" ->
                    method == AssessmentPortalProxyMethod.GET
                // Membership actions take the form
                // "/tenants/{id}/memberships/{memberId}/{action}", for example
                // ".../memberships/m1/suspend" with POST. GET on a single membership is not listed
                // and so is refused.
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "memberships" && segments[4] in setOf("role", "activate", "suspend", "reinstate", "remove", "department") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "memberships" && segments[4] == "licence" && (segments[5] == "assign" || segments[5] == "remove") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "departments" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                // A single department or group, addressed by segment 3, accepts PUT or POST but
                // not GET.
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "departments" ->
                    method in setOf(AssessmentPortalProxyMethod.PUT, AssessmentPortalProxyMethod.POST)
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "groups" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "groups" ->
                    method in setOf(AssessmentPortalProxyMethod.PUT, AssessmentPortalProxyMethod.POST)
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "groups" && segments[4] == "members" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "groups" && segments[4] == "members" && segments[5] == "remove" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "audit-history" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "invitations" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "invitations" && segments[3] == "bulk" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "invitations" && segments[4] == "revoke" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "scim" && segments[3] == "tokens" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "scim" && segments[3] == "tokens" && segments[5] == "revoke" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "scim" && segments[3] == "v2" && segments[4] in setOf("Users", "Groups") ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                // Only SCIM Groups expose an individual resource at six segments. A six-segment
                // Users path matches no branch and is refused.
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "scim" && segments[3] == "v2" && segments[4] == "Groups" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST, AssessmentPortalProxyMethod.PUT)
                // The SCIM actions patch, deprovision and delete sit at segment 6, for example
                // ".../scim/v2/Users/u1/delete", and are all sent as POST.
                segments.size == 7 && segments[0] == "tenants" && segments[2] == "scim" && segments[3] == "v2" && segments[4] in setOf("Users", "Groups") && segments[6] in setOf("patch", "deprovision", "delete") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] in setOf("ai-platform", "ai-platform-summary", "intelligence", "agent-dashboard", "billing-overview", "performance", "hosting") ->
                    method == AssessmentPortalProxyMethod.GET
                segments == listOf("hosting", "unit-economics") ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "hosting" && segments[3] == "overview" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "hosting" && segments[3] == "dns-records" ->
                    method in setOf(AssessmentPortalProxyMethod.PUT, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "hosting" && segments[3] in setOf("domains", "mailboxes", "backups") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "hosting" && segments[3] == "subscription" && segments[4] == "activate" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "hosting" && segments[3] == "axxiom" && segments[4] == "ask" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "hosting" && segments[3] == "axxiom" && segments[4] == "tools" && segments[5] == "invoke" ->
                    method == AssessmentPortalProxyMethod.POST
                // Each hosting sub-resource has exactly one permitted action at segment 5, so
                // "domains/{id}/verify" is allowed, while "domains/{id}/restore" matches none of
                // the pairs and is refused.
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "hosting" && ((segments[3] == "domains" && segments[5] == "verify") || (segments[3] == "renewals" && segments[5] == "payment") || (segments[3] == "backups" && segments[5] == "restore") || (segments[3] == "approvals" && segments[5] == "confirm") || (segments[3] == "dns-records" && segments[5] == "delete")) ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 7 && segments[0] == "tenants" && segments[2] == "hosting" && segments[3] == "domains" && segments[5] == "renewal" && segments[6] == "advance" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] in setOf("governance-policy", "model-policy") ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT)
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "conversations" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                // A single conversation at four segments is read-only here; query-bearing variants
                // are handled in the query branch above.
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "conversations" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "conversations" && segments[4] == "turns" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "conversations" && segments[4] == "messages" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "billing-overview" && segments[3] == "capacity" ->
                    method == AssessmentPortalProxyMethod.POST
                // Scenario verification: the slug before the suffix must be non-empty and alphanumeric.
                segments.size == 4 && segments[0] == "tenants" && segments[2].endsWith("-phase3-scenario") -> {
                    val tenantSlug = segments[2].removeSuffix("-phase3-scenario")
                    // Example: segment 2 "acme-phase3-scenario" leaves "acme", which passes with
                    // segment 3 "verify" and POST. "-phase3-scenario" on its own leaves an empty
                    // slug and is refused. isLetterOrDigit accepts non-ASCII letters and digits as
                    // well.
                    tenantSlug.isNotEmpty() && tenantSlug.all { it.isLetterOrDigit() } && segments[3] == "verify" && method == AssessmentPortalProxyMethod.POST
                }
                segments == listOf("hq", "enterprise-operations") -> method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "qwen-runtime" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT)
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "qwen-runtime" && segments[3] in setOf("rollback", "benchmark", "recover", "telemetry") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "foundry" && segments[3] == "catalogue" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "foundry" && segments[3] == "deployments" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                // Deployment actions take the form
                // "/tenants/{id}/foundry/deployments/{deploymentId}/{action}"; status is also sent
                // as POST, not GET.
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "foundry" && segments[3] == "deployments" && segments[5] in setOf("validate", "rollback", "status") ->
                    method == AssessmentPortalProxyMethod.POST
                // Without a query, model-policy history is an unbounded GET; with a query it must
                // carry a single limit parameter.
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "model-policy" && segments[3] == "history" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] in setOf("model-usage-ledger", "usage") ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "model-policy" && segments[3] == "rules" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "model-policy" && segments[3] == "resolve" ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "model-policy" && segments[3] in setOf("switch", "rollback") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "runtime-execution" && segments[3] in setOf("authorize", "prepare") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 3 && segments[0] == "tenants" && segments[2] == "tool-execution-audit" ->
                    method == AssessmentPortalProxyMethod.GET
                segments.size == 3 && segments[0] == "tenants" && segments[2] in setOf("enterprise-agents", "agents") ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "tenants" && segments[2] in setOf("enterprise-agents", "agents") && segments[3] in setOf("discover", "discoverable") ->
                    method == AssessmentPortalProxyMethod.GET
                // Agent actions at five segments apply to both agent collections. "verify" is not
                // in this set, so a reference-scenario path falls through to the next branch.
                segments.size == 5 && segments[0] == "tenants" && segments[2] in setOf("enterprise-agents", "agents") && segments[4] in setOf("version", "assignments", "deployments", "invoke", "test", "rollback", "lifecycle") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "agents" && segments[3].endsWith("-reference-scenario") -> {
                    // Example: "helper-reference-scenario" leaves "helper". Unlike the branch
                    // above, this pattern is only checked under "agents", so the same path under
                    // "enterprise-agents" is refused.
                    val agentSlug = segments[3].removeSuffix("-reference-scenario")
                    agentSlug.isNotEmpty() && agentSlug.all { it.isLetterOrDigit() } && segments[4] == "verify" && method == AssessmentPortalProxyMethod.POST
                }
                segments.size == 6 && segments[0] == "tenants" && segments[2] in setOf("enterprise-agents", "agents") && segments[4] == "versions" && segments[5] in setOf("rollout", "rollback") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 7 && segments[0] == "tenants" && segments[2] in setOf("enterprise-agents", "agents") && segments[4] in setOf("assignments", "deployments") && segments[6] == "revoke" ->
                    method == AssessmentPortalProxyMethod.POST
                // Knowledge routes exist in two shapes, hyphenated at three segments and nested
                // under "knowledge" at four, and each shape has its own matching action branches
                // below.
                segments.size == 3 && segments[0] == "tenants" && segments[2] in setOf("knowledge-sources", "knowledge-documents") ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "knowledge" && segments[3] in setOf("sources", "documents") ->
                    method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "knowledge-sources" && segments[4] in setOf("sync", "verify-connection", "revoke") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "knowledge" && segments[3] == "sources" && segments[5] in setOf("sync", "verify-connection", "revoke") ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "knowledge-documents" && segments[4] == "revoke" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 6 && segments[0] == "tenants" && segments[2] == "knowledge" && segments[3] == "documents" && segments[5] == "revoke" ->
                    method == AssessmentPortalProxyMethod.POST
                segments.size == 4 && segments[0] == "tenants" && segments[2] == "knowledge" && segments[3] == "retrieve" ->
                    method == AssessmentPortalProxyMethod.POST
                // Accepting an invitation uses a fixed path with no tenant id; it reaches this
                // point because no earlier three-segment pattern takes "invitations" at index 1.
                segments == listOf("tenants", "invitations", "accept") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("billing", "checkout") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("billing", "vouchers", "reserve") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("billing", "vouchers", "checkout") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("billing", "cancel") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("nonprod", "test-entitlements", "activate") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("nonprod", "test-entitlements", "revoke") -> method == AssessmentPortalProxyMethod.POST
                // This is the tenant-scoped counterpart of the two fixed nonprod paths above, with
                // the tenant id at segment 1.
                segments.size == 5 && segments[0] == "tenants" && segments[2] == "nonprod" && segments[3] == "test-entitlements" && segments[4] in setOf("activate", "revoke") ->
                    method == AssessmentPortalProxyMethod.POST
                segments == listOf("entitlement-gate", "evaluate") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("entitlement-gate", "usage") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("entitlement-gate", "call-admission", "reserve") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("entitlement-gate", "call-admission", "begin") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("entitlement-gate", "call-admission", "settle") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("entitlement-gate", "call-admission", "release-unused") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("developer-programme", "account") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("developer-programme", "templates") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("developer-programme", "register") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("developer-programme", "agreement", "accept") -> method == AssessmentPortalProxyMethod.POST
                segments == listOf("developer-programme", "publisher-profile") -> method == AssessmentPortalProxyMethod.PUT
                segments == listOf("developer-programme", "packages") -> method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
                // A single package, "/developer-programme/packages/{packageId}", is readable and
                // replaceable. Its actions sit one level deeper at segment 3.
                segments.size == 3 && segments[0] == "developer-programme" && segments[1] == "packages" -> method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT)
                segments.size == 4 && segments[0] == "developer-programme" && segments[1] == "packages" && segments[3] in setOf("versions", "test", "submit", "publish", "retire") -> method == AssessmentPortalProxyMethod.POST
                // The commercial offer is the only route in this table that accepts GET, PUT and
                // POST together.
                segments.size == 4 && segments[0] == "developer-programme" && segments[1] == "packages" && segments[3] == "commercial-offer" -> method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT, AssessmentPortalProxyMethod.POST)
                segments.size == 4 && segments[0] == "developer-programme" && segments[1] == "packages" && segments[3] in setOf("monitoring", "earnings") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("developer-programme", "earnings") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("developer-programme", "support-escalations") -> method == AssessmentPortalProxyMethod.GET
                segments == listOf("developer-programme", "payout-profile") -> method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.PUT)
                segments == listOf("developer-programme", "payouts", "request") -> method == AssessmentPortalProxyMethod.POST
                // Responding to an escalation takes the escalation id at segment 2 and is sent as
                // POST. The escalation list itself is read-only.
                segments.size == 4 && segments[0] == "developer-programme" && segments[1] == "support-escalations" && segments[3] == "respond" -> method == AssessmentPortalProxyMethod.POST
                else -> false
            }
        }
    }
}
