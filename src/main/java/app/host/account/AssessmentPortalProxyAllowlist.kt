/*
 * Decides whether a method and control-plane path pair appears on a fixed allowlist, and refuses
 * anything that does not match a listed route. allows first rejects malformed paths and query
 * strings. It then splits the path into segments, each of which must pass
 * isSafeAssessmentPortalSegment, and tests fixed top-level routes in order. The first route whose
 * shape matches decides the answer from the method alone. Paths under
 * assessment-commercial/customers, assessment-commercial/tenants and tenants go to helper
 * functions with the leading segments already consumed, and tenantRouteAllowed passes assessments
 * subpaths to assessmentRouteAllowed the same way. Id segments are matched by position only, and
 * the object holds no state.
 */
package app.host.account

internal object AssessmentPortalProxyAllowlist {
    fun allows(method: AssessmentPortalProxyMethod, controlPlanePath: String): Boolean {
        // A path not rooted at '/', or one with a fragment marker anywhere, is refused before any
        // parsing, so neither reaches the segment checks.
        if (!controlPlanePath.startsWith('/') || '#' in controlPlanePath) return false
        // Only the first '?' splits the path from the query. Any later '?' stays in the query,
        // which then cannot equal "refresh=true" and is refused; with no '?', the query is empty.
        val path = controlPlanePath.substringBefore('?')
        val query = controlPlanePath.substringAfter('?', missingDelimiterValue = "")
        // Dropping the single leading slash before splitting turns
        // "/hq/marketplace-commerce/overview" into ["hq", "marketplace-commerce", "overview"]. A
        // doubled or trailing slash yields empty segments, which must still pass the segment
        // check.
        val segments = path.removePrefix("/").split('/')
        // Every segment is checked here, including the ids that later code matches only by
        // position, so the helper functions compare segments without checking them again.
        if (segments.any { !it.isSafeAssessmentPortalSegment() }) return false
        // Only the checkout refresh route may carry a query string.
        if (query.isNotEmpty() && (
                method != AssessmentPortalProxyMethod.GET || query != "refresh=true" ||
                    segments.size != 5 || segments[0] != "tenants" ||
                    segments[2] != "assessment-orders" || segments[4] != "revolut-checkout")) return false
        // Past the query check, the request has no query or is GET
        // /tenants/{tenant}/assessment-orders/{order}/revolut-checkout?refresh=true. The same
        // query with POST was refused above. From here on, each matched route returns at once, so
        // the order of these checks sets precedence.
        if (segments == listOf("assessment-invitations", "accept")) return method == AssessmentPortalProxyMethod.POST
        if (segments == listOf("assessment-customer-invitations", "accept")) return method == AssessmentPortalProxyMethod.POST
        // Only the bare assessment-commercial path matches here. Longer paths under that prefix
        // fall through to the customers and tenants branches below.
        if (segments == listOf("assessment-commercial")) return method == AssessmentPortalProxyMethod.GET
        if (segments == listOf("hq", "developer-programme", "submissions")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        // Five-segment routes carry an id in position 3 that is never inspected. For example,
        // /hq/developer-programme/developers/d42/verify is allowed only for POST.
        if (segments.size == 5 && segments[0] == "hq" && segments[1] == "developer-programme" &&
            segments[2] == "developers" && segments[4] in setOf("verify", "lifecycle")
        ) return method == AssessmentPortalProxyMethod.POST
        if (segments.size == 5 && segments[0] == "hq" && segments[1] == "developer-programme" &&
            segments[2] == "packages" && segments[4] in setOf("decision", "lifecycle", "controlled-install")
        ) return method == AssessmentPortalProxyMethod.POST
        if (segments == listOf("hq", "marketplace-commerce", "overview")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (segments == listOf("hq", "marketplace-commerce", "revolut-capabilities")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (segments == listOf("hq", "marketplace-commerce", "commission-policy")) {
            // This is the only route in the object that accepts PUT.
            return method in setOf(AssessmentPortalProxyMethod.PUT, AssessmentPortalProxyMethod.POST)
        }
        if (segments.size == 5 && segments[0] == "hq" && segments[1] == "marketplace-commerce" &&
            segments[2] == "packages" && segments[4] == "activate-sales"
        ) return method == AssessmentPortalProxyMethod.POST
        if (segments.size == 5 && segments[0] == "hq" && segments[1] == "marketplace-commerce" &&
            segments[2] == "payouts" && segments[4] == "decision"
        ) return method == AssessmentPortalProxyMethod.POST
        if (segments.size == 5 && segments[0] == "hq" && segments[1] == "marketplace-commerce" &&
            segments[2] == "orders" && segments[4] == "chargeback"
        ) return method == AssessmentPortalProxyMethod.POST
        if (segments == listOf("catalogue-pricing")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        // Position 2 holds the product id. /catalogue-pricing/products/p1/prices has four segments
        // and is POST-only, while adding /withdraw gives the five-segment route below.
        if (segments.size == 4 && segments[0] == "catalogue-pricing" &&
            segments[1] == "products" && segments[3] == "prices") {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (segments.size == 5 && segments[0] == "catalogue-pricing" &&
            segments[1] == "products" && segments[3] == "prices" &&
            segments[4] == "withdraw") {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (segments.size == 4 && segments[0] == "catalogue-pricing" &&
            segments[1] == "products" && segments[3] == "service-activation"
        ) return method == AssessmentPortalProxyMethod.POST
        // Tenant-scoped form of the pricing routes, with the tenant id at position 2 and the
        // product id at position 4.
        if (segments.size == 6 && segments[0] == "catalogue-pricing" &&
            segments[1] == "tenants" && segments[3] == "products" && segments[5] == "prices") {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (segments.size == 7 && segments[0] == "catalogue-pricing" &&
            segments[1] == "tenants" && segments[3] == "products" &&
            segments[5] == "prices" && segments[6] == "withdraw"
        ) return method == AssessmentPortalProxyMethod.POST
        // The customer helper gets only the segments after "customers", so
        // /assessment-commercial/customers itself reaches it as an empty list.
        if (
            segments.size >= 2 && segments[0] == "assessment-commercial" &&
            segments[1] == "customers"
        ) return customerCommercialRouteAllowed(method, segments.drop(2))
        // At least one segment must follow "tenants", so the helper always gets the tenant id
        // first. /assessment-commercial/tenants alone falls to the final check and is refused,
        // because its first segment is not "tenants".
        if (
            segments.size >= 3 && segments[0] == "assessment-commercial" &&
            segments[1] == "tenants"
        ) return commercialRouteAllowed(method, segments.drop(2))
        // A tenant id and at least one more segment are required, so /tenants/t1 alone is refused.
        // The helper gets the list starting at the tenant id.
        if (segments.size < 3 || segments[0] != "tenants") return false
        return tenantRouteAllowed(method, segments.drop(1))
    }

    /**
     * Takes [tenantId, ...rest]. The remainder, tail, is compared route by route, and the first
     * matching shape decides the answer by method; an unmatched tail ends at false.
     */
    private fun tenantRouteAllowed(
        method: AssessmentPortalProxyMethod,
        segments: List<String>,
    ): Boolean {
        if (segments.isEmpty()) return false
        val tenantId = segments.first()
        if (!tenantId.isSafeAssessmentPortalSegment()) return false
        val tail = segments.drop(1)

        if (tail == listOf("assessment-portal")) return method == AssessmentPortalProxyMethod.GET
        if (tail == listOf("assessment-customer")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail in setOf(listOf("assessment-offers"), listOf("assessment-orders"), listOf("assessment-billing"))) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("portal-artifacts")) {
            return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
        }
        // portal-artifacts/{artifactId} reads one artifact and is GET-only, whereas the bare
        // collection also accepts POST.
        if (tail.size == 2 && tail[0] == "portal-artifacts") {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("financial-control-centre")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail.size == 2 && tail[0] == "financial-control-centre") {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("calder", "financial-summary")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        // A three-element tail puts one more segment after financial-summary, for example
        // calder/financial-summary/q2, and is GET-only.
        if (tail.size == 3 && tail[0] == "calder" && tail[1] == "financial-summary") {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("revolut-business", "connection")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("revolut-business", "connection", "configure")) {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (tail == listOf("revolut-business", "connection", "authorize")) {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (tail == listOf("revolut-business", "sync")) {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (tail == listOf("revolut-business", "accounts")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("revolut-business", "transactions")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("revolut-business", "reconciliations")) {
            return method == AssessmentPortalProxyMethod.GET
        }
        // Matches revolut-business/reconciliations/{reconciliationId}/decide; the id at position 2
        // is not inspected.
        if (tail.size == 4 && tail[0] == "revolut-business" &&
            tail[1] == "reconciliations" && tail[3] == "decide") {
            return method == AssessmentPortalProxyMethod.POST
        }
        // Any tail that starts with commercial accepts GET or POST, whatever its length or later
        // segments. This is the broadest tenant rule, since no further shape is checked.
        if (tail.isNotEmpty() && tail[0] == "commercial") {
            return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
        }
        if (tail == listOf("soren-services")) return method == AssessmentPortalProxyMethod.GET
        if (tail == listOf("soren-service-orders")) {
            return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
        }
        // tail[1] is the service order id, and the tail's size picks the route shape. For example,
        // ["soren-service-orders", "o1", "deliverable-artifacts", "a7", "storage-confirmation"]
        // has size 5 and is POST-only. Dropping the last element gives size 4, a GET of one
        // deliverable artifact.
        if (tail.size >= 2 && tail[0] == "soren-service-orders") {
            return when (tail.size) {
                2 -> method == AssessmentPortalProxyMethod.GET
                3 -> when (tail[2]) {
                    "deliverable-artifact", "bank-instructions" ->
                        method == AssessmentPortalProxyMethod.GET
                    "purchase-order-review", "testing-authority", "cancel",
                    "deliverable-artifacts", "payment-verification",
                    "authorised-release", "delivery" ->
                        method == AssessmentPortalProxyMethod.POST
                    else -> false
                }
                4 ->
                    tail[2] == "deliverable-artifacts" &&
                        method == AssessmentPortalProxyMethod.GET
                5 ->
                    tail[2] == "deliverable-artifacts" &&
                        tail[4] == "storage-confirmation" &&
                        method == AssessmentPortalProxyMethod.POST
                else -> false
            }
        }
        // Matches assessment-offers/{offerId}/accept (POST) or /terms (GET); every other action on
        // an offer is refused.
        if (tail.size == 3 && tail[0] == "assessment-offers") {
            return when (tail[2]) {
                "accept" -> method == AssessmentPortalProxyMethod.POST
                "terms" -> method == AssessmentPortalProxyMethod.GET
                else -> false
            }
        }
        // Both methods pass here. Only the GET form may also carry the refresh=true query that
        // allows checks.
        if (tail.size == 3 && tail[0] == "assessment-orders" && tail[2] == "revolut-checkout") {
            return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
        }
        if (tail.size == 3 && tail[0] == "assessment-orders" &&
            tail[2] == "purchase-order-resubmit") {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (tail.size == 3 && tail[0] == "assessment-orders" &&
            tail[2] == "purchase-order-artifact") {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail.size == 3 && tail[0] == "assessment-orders" &&
            tail[2] == "invoice") {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail.size == 4 && tail[0] == "assessment-orders" &&
            tail[2] == "payment-method" && tail[3] == "revolut") {
            return method == AssessmentPortalProxyMethod.POST
        }
        // Drops both "assessments" and the assessment id, so ["assessments", "a1"] reaches the
        // helper as an empty list, which is a GET of the assessment itself. ["assessments"] alone
        // has size 1 and ends at the final false.
        if (tail.size >= 2 && tail[0] == "assessments") {
            return assessmentRouteAllowed(method, tail.drop(2))
        }
        return false
    }

    /**
     * Gets the segments after assessment-commercial/customers. An empty list is the customer
     * collection (GET or POST), one element is a single customer (GET), and
     * {customerId}/invitation/resend or /revoke are POST.
     */
    private fun customerCommercialRouteAllowed(
        method: AssessmentPortalProxyMethod,
        segments: List<String>,
    ): Boolean = when {
        segments.isEmpty() ->
            method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
        segments.size == 1 -> method == AssessmentPortalProxyMethod.GET
        segments.size == 3 && segments[1] == "invitation" &&
            segments[2] in setOf("resend", "revoke") ->
            method == AssessmentPortalProxyMethod.POST
        else -> false
    }

    private fun assessmentRouteAllowed(
        method: AssessmentPortalProxyMethod,
        tail: List<String>,
    ): Boolean {
        // The two set lookups can only return true; a tail outside the set for its method falls
        // through to the shape rules below, which end at false. Several tails sit in both sets and
        // so accept GET and POST: departments, participants, responses, evidence, ai-inventory,
        // inventory, technology-controls and ciso/scores.
        if (method == AssessmentPortalProxyMethod.GET && tail in setOf(
                emptyList(), listOf("departments"), listOf("participants"), listOf("questionnaire"),
                listOf("responses"), listOf("evidence"), listOf("progress"),
                listOf("submission-readiness"), listOf("conflicts"), listOf("report", "status"),
                listOf("report", "access"), listOf("setup"), listOf("invitations"),
                listOf("ai-inventory"), listOf("inventory"), listOf("applicability"),
                listOf("technology-controls"), listOf("clarifications"), listOf("ciso-review"),
                listOf("ciso-review", "intelligence"), listOf("ciso", "reviews", "latest"),
                listOf("ciso", "clarifications"), listOf("ciso", "scores"),
                listOf("ciso", "reports"), listOf("report", "control"),
                listOf("benchmark"), listOf("audit"))) return true
        if (method == AssessmentPortalProxyMethod.POST && tail in setOf(
                listOf("departments"), listOf("participants"), listOf("responses"),
                listOf("evidence"), listOf("submit"), listOf("reopen"),
                listOf("draft-responses", "reset"), listOf("reset"),
                listOf("cancel"), listOf("reissue"), listOf("benchmark", "consent"),
                listOf("ai-inventory"), listOf("inventory"),
                listOf("applicability", "recalculate"), listOf("technology-controls"),
                listOf("setup", "details"), listOf("ciso", "reviews"),
                listOf("ciso", "scores"), listOf("begin"),
                listOf("ciso-review", "start"), listOf("ciso-review", "clarifications"),
                listOf("ciso-review", "complete"),
                listOf("dev-autopopulate-responses"), listOf("dev-complete-scoring-and-release"))) return true
        // Matches ciso-review/intelligence/{id} for GET. The two-element ciso-review/intelligence
        // is already covered by the GET set above.
        if (tail.size == 3 && tail[0] == "ciso-review" && tail[1] == "intelligence") {
            return method == AssessmentPortalProxyMethod.GET
        }
        // An action after the id, for example ciso-review/intelligence/i3/ratify, makes a
        // four-element route that is POST-only.
        if (tail.size == 4 && tail[0] == "ciso-review" && tail[1] == "intelligence" && tail[3] in setOf("draft", "submit", "ratify", "reject")) {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (tail.size == 3 && tail[0] == "conflicts" && tail[2] == "reconcile") {
            return method == AssessmentPortalProxyMethod.POST
        }
        // Matches participants/{participantId}/invitations/resend. Position 1 in this and the
        // following routes is an id that is not inspected.
        if (tail.size == 4 && tail[0] == "participants" && tail[2] == "invitations" && tail[3] == "resend") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "participants" && tail[2] in setOf("revoke", "replace")) {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (tail.size == 3 && tail[0] == "participants" && tail[2] == "response-revisions") return method == AssessmentPortalProxyMethod.GET
        if (tail.size == 3 && tail[0] == "participants" && tail[2] == "reopen") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "invitations" && tail[2] == "revoke") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "invitations" && tail[2] == "resend") return method == AssessmentPortalProxyMethod.POST
        // Both clarifications/{id}/response and clarifications/{id}/respond are accepted as POST.
        if (tail.size == 3 && tail[0] == "clarifications" && tail[2] == "response") {
            return method == AssessmentPortalProxyMethod.POST
        }
        if (tail.size == 3 && tail[0] == "clarifications" && tail[2] == "respond") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "evidence" && tail[2] == "review") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "inventory" && tail[2] == "retire") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 4 && tail[0] == "ciso" && tail[1] == "reviews" && tail[3] in setOf("clarifications", "analysis")) return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 4 && tail[0] == "ciso" && tail[1] == "evidence" && tail[3] == "review") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 4 && tail[0] == "ciso" && tail[1] == "reports" && tail[3] in setOf("approve", "changes-required", "release", "revoke")) return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "report" && tail[2] in setOf("decision", "release", "revoke")) return method == AssessmentPortalProxyMethod.POST
        return false
    }

    /**
     * Gets [tenantId, ...] from allows, which guarantees at least one element. The tenant id is
     * dropped and the tail is matched the same way as in the other helpers.
     */
    private fun commercialRouteAllowed(
        method: AssessmentPortalProxyMethod,
        segments: List<String>,
    ): Boolean {
        if (segments.isEmpty()) return false
        val tail = segments.drop(1)
        if (tail in setOf(listOf("orders"), listOf("billing"), listOf("assessments"), listOf("summary"), listOf("financial-control-centre"))) {
            return method == AssessmentPortalProxyMethod.GET
        }
        if (tail == listOf("offers")) {
            return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
        }
        if (tail == listOf("reviewer-assignments")) {
            return method in setOf(
                AssessmentPortalProxyMethod.GET,
                AssessmentPortalProxyMethod.POST,
            )
        }
        if (tail == listOf("report-release-policies")) {
            return method in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)
        }
        if (tail.size == 2 && tail[0] == "offers") return method == AssessmentPortalProxyMethod.GET
        if (
            tail.size == 3 &&
            tail[0] == "reviewer-assignments" &&
            tail[2] == "revoke"
        ) return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "offers" && tail[2] == "transition") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "offers" && tail[2] in setOf("scope-approval", "pricing-approval", "commercial-approval")) return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "report-release-policies" && tail[2] == "transition") return method == AssessmentPortalProxyMethod.POST
        if (tail.size == 3 && tail[0] == "orders" && tail[2] in setOf("payments", "administrative-release", "purchase-order-review")) return method == AssessmentPortalProxyMethod.POST
        // For example, /assessment-commercial/tenants/t1/orders/o4/payments/p2/reverse gives
        // segments ["t1", "orders", "o4", "payments", "p2", "reverse"]. Its tail has size 5, so
        // the route is allowed only for POST.
        if (tail.size == 5 && tail[0] == "orders" && tail[2] == "payments" && tail[4] == "reverse") return method == AssessmentPortalProxyMethod.POST
        // orders/{orderId}/invoice is GET-only, unlike the POST actions on the same order.
        if (tail.size == 3 && tail[0] == "orders" && tail[2] == "invoice") return method == AssessmentPortalProxyMethod.GET
        return false
    }
}
