/*
 * Registers the account API on a Ktor route by binding each method and path to a handler that
 * receives the shared AccountAuthCoordinator. Families of related paths are built by looping over
 * action names, suffixes or prefixes. Where the loop value is passed in, one handler can serve
 * many URLs and tell them apart. The AI-platform block runs twice, once unprefixed and once under
 * "ai-platform/", with filters that keep some entries on the unprefixed form only. Handlers
 * written as constructors followed by a call build a new object on every request, because the
 * constructor sits inside the route lambda.
 */
package app.host.account

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Registers every account route on the receiver. Each route hands the call to its handler, which
 * answers it.
 */
internal fun Route.accountAuthRoutesBlock(coordinator: AccountAuthCoordinator) {
    get("entitlement") { entitlementRoute(coordinator) }
    // Trial activation and the two voucher steps accept only POST. Preview and redeem use separate
    // handlers, so previewing a voucher goes through different code from redeeming it.
    post("entitlement/trial") { postEntitlementTrial(coordinator) }
    post("entitlement/vouchers/preview") { previewVoucherRoute(coordinator) }
    post("entitlement/vouchers/redeem") { redeemVoucher(coordinator) }
    get("profile") { accountMeHandler(coordinator) }
    get("registration") { accountRegistrationRoute(coordinator) }
    get("email-verification") { emailVerificationRoute(coordinator) }
    // GET and POST on "email-verification" use different handlers, and confirmation has its own
    // sub-path.
    post("email-verification") { forwardEmailVerification(coordinator) }
    post("email-verification/confirm") { confirmEmailVerificationRoute(coordinator) }
    // POST on "registration" forwards a registration, while GET above uses
    // `accountRegistrationRoute`; native completion is a further sub-path.
    post("registration") { forwardAccountRegistration(coordinator) }
    post("registration/native-complete") { forwardNativeRegistrationComplete(coordinator) }
    get("person-foundation") { PersonFoundationRoute(coordinator) }
    get("tenants/{id}/workspace-policy") { WorkspacePolicyRoute(coordinator) }
    // Unlike the GET on the same path, this handler takes the routing context as an explicit
    // argument.
    put("tenants/{id}/workspace-policy") { putWorkspacePolicyRoute(coordinator, this) }
    get("tenants/{id}/workspace-context") { getWorkspaceContextRoute(coordinator, this) }
    post("tenants/{id}/switch-workspace") { switchWorkspace(coordinator) }
    // A new `SeatRequestRouteHandler` is built for each request and then invoked with the routing
    // context.
    post("tenants/{id}/seat-request") { SeatRequestRouteHandler(coordinator)(this) }
    get("tenants/{id}/profile") { ProfileRouteHandler(coordinator)(this) }
    // PUT and POST on the tenant profile call two different handlers, whereas departments and
    // groups below send both methods to one handler.
    put("tenants/{id}/profile") { putTenantProfile(coordinator) }
    post("tenants/{id}/profile") { postTenantProfile(coordinator) }
    post("tenants/{id}/transfer-ownership") { transferOwnershipRoute(coordinator) }
    get("tenants/{id}/identity-status") { identityStatusRoute(coordinator) }
    get("tenants/{id}/enterprise-directory") { enterpriseDirectoryRoute(coordinator) }
    // Bulk creation has its own path, separate from the single invitation POST registered near the
    // end.
    post("tenants/{id}/invitations/bulk") { handleBulkInvitation(coordinator) }
    post("tenants/{id}/invitations/{invitationId}/revoke") { handleRevokeInvitation(coordinator) }
    // A revocation can arrive as a POST ".../revoke" through `handleRevokeInvitation` or as a
    // DELETE through `revokeInvitation`; the two use different handlers.
    delete("tenants/{id}/invitations/{invitationId}") { revokeInvitation(coordinator) }
    // These six actions share `membershipAction`, which takes the action string as its key.
    // "remove" here does not clash with the licence "remove" below, because that path has an extra
    // "/licence" segment.
    listOf("role", "activate", "suspend", "reinstate", "remove", "department").forEach { action ->
        post("tenants/{id}/memberships/{membershipId}/$action") { membershipAction(action, coordinator) }
    }
    // These are the licence "assign" and "remove" actions for a membership, both routed to
    // `forwardLicenceAction` with the action name.
    listOf("assign", "remove").forEach { action ->
        post("tenants/{id}/memberships/{membershipId}/licence/$action") { forwardLicenceAction(action, coordinator) }
    }
    get("tenants/{id}/departments") { forwardDepartments(coordinator) }
    // GET lists departments, and POST on the same collection path creates one through its own
    // handler.
    post("tenants/{id}/departments") { createTenantDepartmentRoute(coordinator) }
    // This yields four paths for one operation: PUT and POST, each with and without "/update". All
    // of them call `updateTenantDepartmentRoute`.
    listOf("", "/update").forEach { suffix ->
        put("tenants/{id}/departments/{departmentId}$suffix") { updateTenantDepartmentRoute(coordinator) }
        post("tenants/{id}/departments/{departmentId}$suffix") { updateTenantDepartmentRoute(coordinator) }
    }
    get("tenants/{id}/groups") { GetTenantGroups(this, coordinator) }
    // Both group collection handlers take the routing context and coordinator as arguments rather
    // than running as receivers.
    post("tenants/{id}/groups") { PostTenantGroups(this, coordinator) }
    // Same four-way registration as departments, all routed to `putTenantGroup`.
    listOf("", "/update").forEach { suffix ->
        put("tenants/{id}/groups/{groupId}$suffix") { putTenantGroup(coordinator) }
        post("tenants/{id}/groups/{groupId}$suffix") { putTenantGroup(coordinator) }
    }
    // Adding a member uses a POST on the members path. Removal has two forms that use different
    // handlers. The POST ".../members/remove" form has no account ID in its path, but the DELETE
    // form carries it as `{accountId}`.
    post("tenants/{id}/groups/{groupId}/members") { postTenantGroupMember(coordinator) }
    post("tenants/{id}/groups/{groupId}/members/remove") { postRemoveMember(coordinator) }
    delete("tenants/{id}/groups/{groupId}/members/{accountId}") { deleteRemoveMember(coordinator) }
    get("tenants/{id}/audit-history") { accountAuditHistoryRoute(coordinator, this) }
    get("tenants/{id}/scim/tokens") { accountScimTokensRoute(coordinator, this) }
    // Listing tokens uses `accountScimTokensRoute`, while creating one builds a fresh
    // `AccountAuthTenantScimTokenHandler` for each request.
    post("tenants/{id}/scim/tokens") { AccountAuthTenantScimTokenHandler(coordinator)(this) }
    // Revocation by POST and by DELETE reach two separate handlers.
    post("tenants/{id}/scim/tokens/{tokenId}/revoke") { revokeScimTokenPost(coordinator) }
    delete("tenants/{id}/scim/tokens/{tokenId}") { revokeScimTokenDelete(coordinator) }
    get("tenants/{id}/scim/v2/Users") { getTenantUsers(coordinator) }
    post("tenants/{id}/scim/v2/Users") { postTenantUsers(coordinator) }
    // "patch" and "deprovision" on a SCIM user share `accountMembershipActionRoute` with the
    // action as a key. A DELETE on the user goes instead to a dedicated deprovision handler.
    listOf("patch", "deprovision").forEach { action ->
        post("tenants/{id}/scim/v2/Users/{membershipId}/$action") { accountMembershipActionRoute(coordinator, action) }
    }
    delete("tenants/{id}/scim/v2/Users/{membershipId}") { accountMembershipDeprovisionRoute(coordinator) }
    get("tenants/{id}/scim/v2/Groups") { tenantGroupsGetHandler(coordinator) }
    post("tenants/{id}/scim/v2/Groups") { tenantGroupsPostHandler(coordinator) }
    get("tenants/{id}/scim/v2/Groups/{groupId}") { handleGetGroup(coordinator, this) }
    // A new `GroupUpdateRoute` is built for each PUT.
    put("tenants/{id}/scim/v2/Groups/{groupId}") { GroupUpdateRoute(coordinator)(this) }
    // POST to a single SCIM group updates it just like PUT. Both call `GroupUpdateRoute`.
    post("tenants/{id}/scim/v2/Groups/{groupId}") { GroupUpdateRoute(coordinator)(this) }
    // "delete" is also reachable as a POST action. It goes through `handleGroupPost`, not
    // `handleGroupDelete`.
    listOf("patch", "delete", "deprovision").forEach { action ->
        post("tenants/{id}/scim/v2/Groups/{groupId}/$action") { handleGroupPost(action, coordinator) }
    }
    // A DELETE on the group goes to `handleGroupDelete`, separate from the POST ".../delete"
    // action above.
    delete("tenants/{id}/scim/v2/Groups/{groupId}") { handleGroupDelete(coordinator) }
    // AI-platform routes are registered both unprefixed and under "ai-platform/"; the prefixed
    // family leaves out the summary and hosting entries.
    listOf("", "ai-platform/").forEach { prefix ->
        listOf(
            "ai-platform", "ai-platform-summary", "qwen-runtime", "foundry/catalogue", "foundry/deployments",
            "model-policy", "model-policy/rules", "model-policy/history", "model-usage-ledger",
            "tool-execution-audit", "enterprise-agents", "agents", "knowledge-sources", "knowledge-documents",
            "knowledge/sources", "knowledge/documents", "governance-policy", "intelligence", "agent-dashboard",
            "billing-overview", "usage", "performance", "hosting", "hosting/overview",
        ).forEach { suffix ->
            if (prefix.isEmpty() || suffix !in setOf("ai-platform", "ai-platform-summary", "hosting", "hosting/overview")) {
                // Inside the "ai-platform/" family, "ai-platform", "ai-platform-summary",
                // "hosting" and "hosting/overview" are skipped, so those four exist only
                // unprefixed. The handler gets the bare suffix, not the prefix, so both spellings
                // of a path reach `forwardTenantSubPath` with the same key.
                get("tenants/{id}/$prefix$suffix") { forwardTenantSubPath(suffix, coordinator) }
            }
        }
        get("tenants/{id}/${prefix}model-policy/resolve") { forwardModelPolicyResolve(coordinator) }
        get("tenants/{id}/${prefix}agents/discoverable") { forwardDiscoverableAgents(coordinator) }
        get("tenants/{id}/${prefix}conversations") { tenantConversationListRoute(coordinator) }
        get("tenants/{id}/${prefix}conversations/{conversationId}") { tenantConversationRoute(coordinator) }
        get("tenants/{id}/${prefix}enterprise-agents/discover") { handleDiscoverEnterpriseAgents(coordinator) }
        // This gives seven PUT routes: four unprefixed, plus three under "ai-platform/" because
        // "hosting/dns-records" is skipped there. For example, a PUT to
        // "tenants/7/ai-platform/model-policy" calls `handleTenantPut` with "model-policy", the
        // same as a PUT to "tenants/7/model-policy".
        listOf("qwen-runtime", "governance-policy", "model-policy", "hosting/dns-records").forEach { suffix ->
            if (prefix.isEmpty() || suffix != "hosting/dns-records") {
                put("tenants/{id}/$prefix$suffix") { handleTenantPut(coordinator, suffix) }
            }
        }
        // A POST on "governance-policy" goes to `handleGovernancePolicyPut`, not to the
        // `handleTenantPut` path used by the PUT on the same URL.
        post("tenants/{id}/${prefix}governance-policy") { handleGovernancePolicyPut(coordinator) }
        // There are 24 suffixes; seven of them begin with "hosting/". The unprefixed pass
        // registers all 24 and the "ai-platform/" pass registers the other 17.
        // "model-policy/resolve" appears here as a POST through `handleAccountPost`, while its GET
        // uses `forwardModelPolicyResolve`.
        listOf("qwen-runtime/rollback", "qwen-runtime/benchmark", "qwen-runtime/recover", "foundry/deployments", "model-policy/rules", "model-policy/resolve", "model-policy/switch", "model-policy/rollback", "enterprise-agents", "agents", "knowledge-sources", "knowledge-documents", "knowledge/sources", "knowledge/documents", "knowledge/retrieve", "conversations", "billing-overview/capacity", "hosting/subscription/activate", "hosting/domains", "hosting/dns-records", "hosting/mailboxes", "hosting/backups", "hosting/axxiom/ask", "hosting/axxiom/tools/invoke").forEach { suffix ->
            if (prefix.isEmpty() || !suffix.startsWith("hosting/")) {
                post("tenants/{id}/$prefix$suffix") { handleAccountPost(suffix, coordinator) }
            }
        }
        // `{scenarioSlug}` matches any single segment. Any four-segment tenant path ending in
        // "/verify" can therefore reach `verifyScenarioRoute`, unless a route with a literal
        // segment in that place matches instead.
        post("tenants/{id}/${prefix}{scenarioSlug}/verify") { verifyScenarioRoute(coordinator) }
        // Only the "agents" collection has this scenario-verify route; "enterprise-agents" has
        // none.
        post("tenants/{id}/${prefix}agents/{scenarioSlug}/verify") { handleAgentScenarioVerify(coordinator) }
        // Turns are posted to one path. The messages path has a GET that replays and a POST that
        // converses, and both call coordinator methods directly with the call.
        post("tenants/{id}/${prefix}conversations/{conversationId}/turns") { postTurnRoute(coordinator) }
        get("tenants/{id}/${prefix}conversations/{conversationId}/messages") { coordinator.replayConversation(call) }
        post("tenants/{id}/${prefix}conversations/{conversationId}/messages") { coordinator.converseMessage(call) }
        // This gives 18 routes in each pass, 36 in all. `accountAuthAction` gets the action and
        // the collection name ("enterprise-agents" or "agents") but not the prefix, so "rollback"
        // and "versions/rollback" are separate keys.
        listOf("enterprise-agents", "agents").forEach { agents ->
            listOf("version", "versions/rollout", "versions/rollback", "rollback", "assignments", "deployments", "invoke", "test", "lifecycle").forEach { action ->
                post("tenants/{id}/$prefix$agents/{agentId}/$action") { accountAuthAction(action, coordinator, agents) }
            }
        }
        // This gives four revoke routes in each pass. The handler learns only whether the path
        // uses "assignments" or "deployments", so both collection names reach it the same way.
        listOf("enterprise-agents", "agents").forEach { agents ->
            listOf("assignments", "deployments").forEach { assignments ->
                post("tenants/{id}/$prefix$agents/{agentId}/$assignments/{assignmentId}/revoke") { accountAuthRevokeAssignmentRoute(coordinator, assignments) }
            }
        }
        // Both spellings of the knowledge-source path sync through one handler. The suffix is not
        // passed on, so `accountAuthKnowledgeSourceSyncRoute` cannot tell them apart.
        listOf("knowledge/sources/{sourceId}/sync", "knowledge-sources/{sourceId}/sync").forEach { suffix ->
            post("tenants/{id}/$prefix$suffix") { accountAuthKnowledgeSourceSyncRoute(coordinator) }
        }
        // Unlike sync, the suffix is passed to the handler. It is the template string with
        // "{sourceId}" still in braces, not the resolved ID, so the handler can tell which
        // spelling was called.
        listOf("knowledge/sources/{sourceId}/verify-connection", "knowledge-sources/{sourceId}/verify-connection").forEach { suffix ->
            post("tenants/{id}/$prefix$suffix") { AccountAuthVerifyHandler(coordinator, suffix).handle(this) }
        }
        // Revocation also passes the template suffix, which lets `revokeKnowledgeSourceRoute` tell
        // the two spellings apart.
        listOf("knowledge/sources/{sourceId}/revoke", "knowledge-sources/{sourceId}/revoke").forEach { suffix ->
            post("tenants/{id}/$prefix$suffix") { revokeKnowledgeSourceRoute(coordinator, suffix) }
        }
        // Here too `revokeKnowledgeDocumentRoute` receives the template string with "{documentId}"
        // in it for whichever spelling matched.
        listOf("knowledge-documents/{documentId}/revoke", "knowledge/documents/{documentId}/revoke").forEach { suffix ->
            post("tenants/{id}/$prefix$suffix") { revokeKnowledgeDocumentRoute(coordinator, suffix) }
        }
        // Validation has its own handler. Rollback and status below share one handler, which
        // receives the action, and both use POST.
        post("tenants/{id}/${prefix}foundry/deployments/{deploymentId}/validate") { validateFoundryDeploymentRoute(coordinator) }
        listOf("rollback", "status").forEach { action ->
            post("tenants/{id}/${prefix}foundry/deployments/{deploymentId}/$action") { forwardFoundryDeploymentAction(coordinator, action) }
        }
    }
    get("hosting/unit-economics") { forwardUnitEconomics(coordinator) }
    get("hq/enterprise-operations") { forwardEnterpriseOperations(coordinator) }
    // These hosting routes sit outside the prefix loop, so each exists only without
    // "ai-platform/".
    post("tenants/{id}/hosting/domains/{domainId}/verify") { verifyHostingDomain(coordinator) }
    post("tenants/{id}/hosting/domains/{domainId}/renewal/advance") { advanceRenewal(coordinator) }
    post("tenants/{id}/hosting/renewals/{renewalId}/payment") { renewalPayment(coordinator) }
    post("tenants/{id}/hosting/backups/{backupId}/restore") { restoreHostedBackup(coordinator) }
    post("tenants/{id}/hosting/approvals/{approvalId}/confirm") { confirmHostedApproval(coordinator) }
    // POST ".../delete" and DELETE on the record both call `deleteDnsRecordRoute`.
    post("tenants/{id}/hosting/dns-records/{recordId}/delete") { deleteDnsRecordRoute(coordinator) }
    delete("tenants/{id}/hosting/dns-records/{recordId}") { deleteDnsRecordRoute(coordinator) }
    get("workspace") { getWorkspace(coordinator) }
    get("tenants") { listTenantsRoute(coordinator) }
    get("tenants/{id}/memberships") { listMembershipsRoute(coordinator) }
    get("tenants/{id}") { handleAccountTenant(coordinator) }
    // Tenant-scoped invitation creation lives here. Accepting an invitation is not tenant-scoped
    // and builds a new `AcceptInvitationHandler` for each request.
    post("tenants/{id}/invitations") { accountInvitationCreate(coordinator) }
    post("invitations/accept") { AcceptInvitationHandler(coordinator)(this) }
    get("devices") { ListDevicesHandler(coordinator)(this) }
    // In these device paths `{id}` holds the device ID, under the same parameter name the tenant
    // paths use for the tenant.
    post("devices/{id}/revoke") { revokeDeviceRoute(coordinator) }
    post("devices/{id}/rename") { renameDeviceRoute(coordinator) }
    get("billing/state") { accountBillingStateRoute(coordinator) }
    get("billing/catalogue") { accountBillingProductsRoute(coordinator) }
    // These billing voucher routes are distinct from the "entitlement/vouchers" preview and redeem
    // routes near the top, and each uses its own handler.
    post("billing/vouchers/reserve") { reserveCommercialVoucher(coordinator) }
    post("billing/vouchers/checkout") { confirmCommercialVoucherCheckout(coordinator) }
    post("billing/checkout") { startAccountBillingCheckout(coordinator) }
    get("billing/portal") { billingPortalRoute(coordinator) }
    get("billing/invoices") { billingInvoicesRoute(coordinator) }
    get("billing/invoices/{invoiceNumber}") { billingInvoiceRoute(coordinator) }
    // POST files a privacy request, and the GET routes list requests and serve an export.
    post("privacy-requests") { postPrivacyRequest(coordinator) }
    get("privacy-requests") { getPrivacyRequests(coordinator) }
    get("privacy-requests/export") { getPrivacyRequestExport(coordinator) }
    // A new `AccountBillingCancelRoute` is built for each request.
    post("billing/cancel") { AccountBillingCancelRoute(coordinator)(this) }
    // Tenant-scoped test entitlements go through handler objects built for each request. The
    // unscoped pair below go through the forward functions.
    post("tenants/{id}/test-entitlements/activate") { ActivateTestEntitlementsRoute(coordinator)(this) }
    post("tenants/{id}/test-entitlements/revoke") { RevokeTestEntitlementsRoute(coordinator)(this) }
    post("test-entitlements/activate") { forwardTestEntitlementsActivate(coordinator) }
    post("test-entitlements/revoke") { forwardTestEntitlementsRevoke(coordinator) }
    post("entitlement-gate/evaluate") { forwardEntitlementGateEvaluate(coordinator) }
    get("tenants/{id}/executives/{executiveId}/messages") { executiveConsultationMessagesRoute(coordinator) }
    post("tenants/{id}/executives/{executiveId}/messages") { ExecutivePortalMessageRoute(coordinator) }
    // Further routes come from a function stored on the coordinator. It is invoked with this same
    // route and the coordinator, so they are added under the same parent as everything above.
    coordinator.executiveWorkspaceAccountRoutes.invoke(this, coordinator)
    // Developer programme routes are attached to this same receiver last.
    developerProgrammeRoutes(coordinator)
}
