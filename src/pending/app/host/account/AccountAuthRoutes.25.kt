package app.host.account

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

// Account, staff control plane, developer programme and assessment respondent
// route blocks; each handler delegates to the coordinator.
internal fun Route.accountAuthRoutes(
    coordinator: AccountAuthCoordinator,
) {
    // The developer programme block is reachable both under "developer-programme" here and through
    // developerProgrammeRoutes, so the same handlers can be mounted twice if both functions are
    // installed on one parent.
    route("developer-programme") {
        developerProgrammeRoutesAtRoot(coordinator)
    }
    route("account") {
        post("feedback") { coordinator.submitFeedback(call) }
        get("feedback") { coordinator.listFeedback(call) }
    }
    route("staff") {
        staffDeveloperProgrammeRoutes(coordinator)
    }
    // The same staff developer programme handlers are mounted under "staff" and
    // "staff/controlplane", so a change to staffDeveloperProgrammeRoutes alters both paths at
    // once.
    route("staff/controlplane") {
        staffDeveloperProgrammeRoutes(coordinator)
    }
}

internal fun Route.staffControlPlaneRoutes(
    coordinator: AccountAuthCoordinator,
) {
    // If accountAuthRoutes and this function are installed on the same parent,
    // staffDeveloperProgrammeRoutes is registered under "staff" by both, giving duplicate routes
    // for the same paths.
    route("staff") {
        get("licensing/vouchers") { coordinator.listLicensingVouchers(call) }
        get("licensing/vouchers/page/{beforeVoucherId}") { coordinator.listLicensingVouchersPage(call) }
        post("licensing/vouchers") { coordinator.issueLicensingVoucher(call) }
        post("licensing/vouchers/{voucherId}/revoke") { coordinator.revokeLicensingVoucher(call) }
        post("sign-out") { coordinator.signOutStaff(call) }
        get("me") { coordinator.currentStaff(call) }
        get("operations/health") { coordinator.operationsHealth(call) }
        get("guardians/health") { coordinator.guardiansHealth(call) }
        post("reporting/invoices/search") { coordinator.searchInvoices(call) }
        post("reporting/customers/summary") { coordinator.customerReportingSummary(call) }
        post("reporting/customers/search") { coordinator.searchReportingCustomers(call) }
        post("reporting/customers/register") { coordinator.registerReportingCustomer(call) }
        get("reporting/customers/{kind}/{recordId}") { coordinator.readReportingCustomer(call) }
        put("reporting/customers/{kind}/{recordId}") { coordinator.updateReportingCustomer(call) }
        post("reporting/customers/{kind}/{recordId}/status") { coordinator.updateReportingCustomerStatus(call) }
        post("reporting/customers/{kind}/{recordId}/delete") { coordinator.deleteReportingCustomer(call) }
        post("reporting/classifications") { coordinator.updateReportingClassifications(call) }
        get("reporting/enterprise-operations") { coordinator.readEnterpriseOperations(call) }
        post("reporting/enterprise-operations") { coordinator.updateEnterpriseOperations(call) }
        get("commercial") { coordinator.readCommercial(call) }
        get("catalogue") { coordinator.readCatalogue(call) }
        get("definition/v1/plan") { coordinator.readDefinitionPlan(call) }
        get("definition/v1/base-price") { coordinator.readDefinitionBasePrice(call) }
        post("definition/v1/apply") { coordinator.applyDefinition(call) }
        post("definition/v1/base-price/publish") { coordinator.publishDefinitionBasePrice(call) }
        post("benchmark/cohorts/evaluate") { coordinator.evaluateBenchmarkCohorts(call) }
        post("benchmark/controlled-fixtures") { coordinator.createControlledFixtures(call) }
        get("customers") { coordinator.listCustomers(call) }
        get("customer-profiles") { coordinator.listCustomerProfiles(call) }
        get("customer-registrations") { coordinator.listCustomerRegistrations(call) }
        post("customer-registrations/{registrationId}/approve") { coordinator.approveCustomerRegistration(call) }
        post("customer-profiles") { coordinator.createCustomerProfile(call) }
        get("customer-profiles/archived") { coordinator.listArchivedCustomerProfiles(call) }
        get("customer-profiles/archived/{tenantId}") { coordinator.readArchivedCustomerProfile(call) }
        get("customer-profiles/{tenantId}") { coordinator.readCustomerProfile(call) }
        put("customer-profiles/{tenantId}") { coordinator.updateCustomerProfile(call) }
        post("customer-profiles/{tenantId}/deactivate") { coordinator.deactivateCustomerProfile(call) }
        post("customer-profiles/{tenantId}/archive") { coordinator.archiveCustomerProfile(call) }
        // Company settings routes are mounted both directly under "staff" and under
        // "staff/controlplane", so both prefixes serve the same handlers.
        founderHqCompanySettingsRoutes(coordinator)
        route("controlplane") {
            founderHqCompanySettingsRoutes(coordinator)
        }
        get("tenants/{tenantId}/offers") { coordinator.listTenantOffers(call) }
        post("tenants/{tenantId}/offers") { coordinator.createTenantOffer(call) }
        post("customers") { coordinator.createCustomer(call) }
        get("customers/account-owners") { coordinator.listCustomerAccountOwners(call) }
        get("customers/{onboardingId}") { coordinator.readCustomer(call) }
        post("customers/{onboardingId}/invitation/resend") { coordinator.resendCustomerInvitation(call) }
        post("customers/{onboardingId}/invitation/revoke") { coordinator.revokeCustomerInvitation(call) }
        get("tenants/{tenantId}/offers/{offerId}") { coordinator.readTenantOffer(call) }
        post("tenants/{tenantId}/offers/{offerId}/commercial-approval") { coordinator.approveOfferCommercials(call) }
        post("tenants/{tenantId}/offers/{offerId}/transition") { coordinator.transitionTenantOffer(call) }
        post("tenants/{tenantId}/offers/{offerId}/scope-approval") { coordinator.approveOfferScope(call) }
        post("tenants/{tenantId}/offers/{offerId}/pricing-approval") { coordinator.approveOfferPricing(call) }
        get("tenants/{tenantId}/orders/{orderId}/invoice") { coordinator.readOrderInvoice(call) }
        get("tenants/{tenantId}/orders/{orderId}/invoice/deliveries") { coordinator.listOrderInvoiceDeliveries(call) }
        post("tenants/{tenantId}/orders/{orderId}/invoice/resend") { coordinator.resendOrderInvoice(call) }
        get("tenants/{tenantId}/orders") { coordinator.listTenantOrders(call) }
        get("tenants/{tenantId}/billing") { coordinator.readTenantBilling(call) }
        get("tenants/{tenantId}/assessments") { coordinator.listTenantAssessments(call) }
        get("tenants/{tenantId}/summary") { coordinator.readTenantSummary(call) }
        post("tenants/{tenantId}/orders/{orderId}/purchase-order-review") { coordinator.reviewPurchaseOrder(call) }
        post("tenants/{tenantId}/orders/{orderId}/payments") { coordinator.recordOrderPayment(call) }
        post("tenants/{tenantId}/orders/{orderId}/administrative-release") { coordinator.releaseOrderAdministratively(call) }
        get("tenants/{tenantId}/reviewer-assignments") { coordinator.listReviewerAssignments(call) }
        post("tenants/{tenantId}/reviewer-assignments") { coordinator.createReviewerAssignment(call) }
        post("tenants/{tenantId}/reviewer-assignments/{assignmentId}/revoke") { coordinator.revokeReviewerAssignment(call) }
        get("tenants/{tenantId}/report-release-policies") { coordinator.listReportReleasePolicies(call) }
        post("tenants/{tenantId}/report-release-policies") { coordinator.createReportReleasePolicy(call) }
        post("tenants/{tenantId}/report-release-policies/{policyVersionId}/transition") { coordinator.transitionReportReleasePolicy(call) }
        get("tenants/{tenantId}/assessments/{assessmentId}") { coordinator.readTenantAssessment(call) }
        get("tenants/{tenantId}/assessments/{assessmentId}/{tail...}") { coordinator.proxyTenantAssessmentGet(call) }
        post("tenants/{tenantId}/assessments/{assessmentId}/{tail...}") { coordinator.proxyTenantAssessmentPost(call) }
        get("tenants/{tenantId}/soren-services") { coordinator.listSorenServices(call) }
        get("tenants/{tenantId}/soren-service-orders/{tail...}") { coordinator.proxySorenServiceOrdersGet(call) }
        post("tenants/{tenantId}/soren-service-orders/{orderId}/{tail...}") { coordinator.proxySorenServiceOrdersPost(call) }
        get("tenants/{tenantId}/financial-control-centre") { coordinator.readFinancialControlCentre(call) }
        get("tenants/{tenantId}/financial-control-centre/{environment}") { coordinator.readFinancialControlCentreForEnvironment(call) }
        get("tenants/{tenantId}/calder/financial-summary") { coordinator.readCalderFinancialSummary(call) }
        get("tenants/{tenantId}/calder/financial-summary/{environment}") { coordinator.readCalderFinancialSummaryForEnvironment(call) }
        get("tenants/{tenantId}/revolut-business/{tail...}") { coordinator.proxyRevolutBusinessGet(call) }
        post("tenants/{tenantId}/revolut-business/{tail...}") { coordinator.proxyRevolutBusinessPost(call) }
        get("tenants/{tenantId}/licensing") { coordinator.readTenantLicensing(call) }
        post("tenants/{tenantId}/licensing/seat-pools") { coordinator.createSeatPool(call) }
        post("tenants/{tenantId}/licensing/seat-pools/{seatPoolId}/assignments") { coordinator.assignSeat(call) }
        post("tenants/{tenantId}/licensing/seat-assignments/{assignmentId}/release") { coordinator.releaseSeatAssignment(call) }
        post("tenants/{tenantId}/licensing/seat-assignments/{assignmentId}/reassign") { coordinator.reassignSeatAssignment(call) }
        post("tenants/{tenantId}/licensing/licenses/issue") { coordinator.issueLicense(call) }
        post("tenants/{tenantId}/licensing/licenses/{licenseId}/revoke") { coordinator.revokeLicense(call) }
        get("commercial-admin/{tail...}") { coordinator.proxyCommercialAdminGet(call) }
        post("commercial-admin/{tail...}") { coordinator.proxyCommercialAdminPost(call) }
        put("commercial-admin/{tail...}") { coordinator.proxyCommercialAdminPut(call) }
        // Extra staff routes are supplied by the coordinator as a route-builder function and
        // invoked on this "staff" route, so they share its prefix.
        coordinator.staffSorenSecurityRoutes.invoke(this, coordinator)
        staffDeveloperProgrammeRoutes(coordinator)
    }
}

internal fun Route.developerProgrammeRoutes(
    coordinator: AccountAuthCoordinator,
) {
    route("developer-programme") {
        developerProgrammeRoutesAtRoot(coordinator)
    }
}

internal fun Route.assessmentRespondentProxyRoutes(
    coordinator: AccountAuthCoordinator,
) {
    route("assessment-respondent") {
        // The leading slash on these child paths still resolves under the "assessment-respondent"
        // prefix, giving paths such as assessment-respondent/open.
        post("/open") { coordinator.openAssessmentResponse(call) }
        post("/responses") { coordinator.recordAssessmentResponses(call) }
        post("/complete") { coordinator.completeAssessmentResponse(call) }
    }
}
