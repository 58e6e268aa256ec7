package app.host.account

import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Registers every account route on the receiver. Each `coordinator.run` brings the coordinator's
 * members into scope, so every handler name below is a coordinator method that takes the call.
 */
private fun Route.accountAuthRoutesBlock(coordinator: AccountAuthCoordinator) {
    coordinator.run { get("entitlement") { call.respond(entitlement(call)) } }
    coordinator.run { post("entitlement/trial") { call.respond(trialStart(call)) } }
    coordinator.run { post("entitlement/vouchers/preview") { call.respond(voucherPreview(call)) } }
    coordinator.run { post("entitlement/vouchers/redeem") { call.respond(redeemVoucher(call)) } }
    coordinator.run { get("profile") { call.respond(profile(call)) } }
    coordinator.run { get("registration") { call.respond(registration(call)) } }
    coordinator.run { get("email-verification") { call.respond(emailVerificationStatus(call)) } }
    coordinator.run { post("email-verification") { call.respond(emailVerificationSend(call)) } }
    coordinator.run { post("email-verification/confirm") { call.respond(emailVerificationConfirm(call)) } }
    coordinator.run { post("registration") { call.respond(submitRegistration(call)) } }
    coordinator.run { post("registration/native-complete") { call.respond(completeNativeRegistration(call)) } }
    coordinator.run { get("person-foundation") { call.respond(personFoundation(call)) } }
    coordinator.run { get("tenants/{id}/workspace-policy") { call.respond(workspacePolicy(call)) } }
    coordinator.run { put("tenants/{id}/workspace-policy") { call.respond(updateWorkspacePolicy(call)) } }
    coordinator.run { get("tenants/{id}/workspace-context") { call.respond(workspaceContext(call)) } }
    coordinator.run { post("tenants/{id}/switch-workspace") { call.respond(switchWorkspace(call)) } }
    coordinator.run { post("tenants/{id}/seat-request") { call.respond(requestSeat(call)) } }
    coordinator.run { get("tenants/{id}/profile") { call.respond(enterpriseProfile(call)) } }
    coordinator.run { put("tenants/{id}/profile") { call.respond(saveEnterpriseProfile(call)) } }
    coordinator.run { post("tenants/{id}/profile") { call.respond(createEnterprise(call)) } }
    coordinator.run { post("tenants/{id}/transfer-ownership") { call.respond(transferOwnership(call)) } }
    coordinator.run { get("tenants/{id}/identity-status") { call.respond(enterpriseIdentity(call)) } }
    coordinator.run { get("tenants/{id}/enterprise-directory") { call.respond(enterpriseDirectory(call)) } }
    coordinator.run { post("tenants/{id}/invitations/bulk") { call.respond(bulkInvite(call)) } }
    coordinator.run { post("tenants/{id}/invitations/{invitationId}/revoke") { call.respond(revokeInvitation(call)) } }
    coordinator.run { delete("tenants/{id}/invitations/{invitationId}") { call.respond(deleteInvitation(call)) } }
    // One handler serves six membership paths and is told which action was hit. A name added to
    // this list must also be handled inside `membershipAction`.
    listOf("role", "activate", "suspend", "reinstate", "remove", "department").forEach { action ->
        coordinator.run { post("tenants/{id}/memberships/{membershipId}/$action") { call.respond(membershipAction(call, action)) } }
    }
    // These are the licence "assign" and "remove" actions for a membership, both routed to
    // `licenceAction` with the action name.
    listOf("assign", "remove").forEach { action ->
        coordinator.run { post("tenants/{id}/memberships/{membershipId}/licence/$action") { call.respond(licenceAction(call, action)) } }
    }
    coordinator.run { get("tenants/{id}/departments") { call.respond(departments(call)) } }
    coordinator.run { post("tenants/{id}/departments") { call.respond(createDepartment(call)) } }
    // This yields four paths for one operation: PUT and POST, each with and without "/update". All
    // of them call `updateDepartment`.
    listOf("", "/update").forEach { suffix ->
        coordinator.run { put("tenants/{id}/departments/{departmentId}$suffix") { call.respond(updateDepartment(call)) } }
        coordinator.run { post("tenants/{id}/departments/{departmentId}$suffix") { call.respond(updateDepartment(call)) } }
    }
    coordinator.run { get("tenants/{id}/groups") { call.respond(groups(call)) } }
    coordinator.run { post("tenants/{id}/groups") { call.respond(createGroup(call)) } }
    // Same four-way registration as departments, all routed to `updateGroup`.
    listOf("", "/update").forEach { suffix ->
        coordinator.run { put("tenants/{id}/groups/{groupId}$suffix") { call.respond(updateGroup(call)) } }
        coordinator.run { post("tenants/{id}/groups/{groupId}$suffix") { call.respond(updateGroup(call)) } }
    }
    coordinator.run { post("tenants/{id}/groups/{groupId}/members") { call.respond(addGroupMembers(call)) } }
    coordinator.run { post("tenants/{id}/groups/{groupId}/members/remove") { call.respond(removeGroupMembers(call)) } }
    coordinator.run { delete("tenants/{id}/groups/{groupId}/members/{accountId}") { call.respond(removeGroupMember(call)) } }
    coordinator.run { get("tenants/{id}/audit-history") { call.respond(enterpriseAuditHistory(call)) } }
    coordinator.run { get("tenants/{id}/scim/tokens") { call.respond(scimTokens(call)) } }
    coordinator.run { post("tenants/{id}/scim/tokens") { call.respond(createScimToken(call)) } }
    coordinator.run { post("tenants/{id}/scim/tokens/{tokenId}/revoke") { call.respond(revokeScimToken(call)) } }
    coordinator.run { delete("tenants/{id}/scim/tokens/{tokenId}") { call.respond(deleteScimToken(call)) } }
    coordinator.run { get("tenants/{id}/scim/v2/Users") { call.respond(scimUsers(call)) } }
    coordinator.run { post("tenants/{id}/scim/v2/Users") { call.respond(createScimUser(call)) } }
    // SCIM user "patch" and "deprovision" are POST sub-paths here, with the action name passed
    // through. A plain DELETE on the user is handled separately below.
    listOf("patch", "deprovision").forEach { action ->
        coordinator.run { post("tenants/{id}/scim/v2/Users/{membershipId}/$action") { call.respond(scimUserAction(call, action)) } }
    }
    coordinator.run { delete("tenants/{id}/scim/v2/Users/{membershipId}") { call.respond(deleteScimUser(call)) } }
    coordinator.run { get("tenants/{id}/scim/v2/Groups") { call.respond(scimGroups(call)) } }
    coordinator.run { post("tenants/{id}/scim/v2/Groups") { call.respond(createScimGroup(call)) } }
    coordinator.run { get("tenants/{id}/scim/v2/Groups/{groupId}") { call.respond(scimGroup(call)) } }
    coordinator.run { put("tenants/{id}/scim/v2/Groups/{groupId}") { call.respond(updateScimGroup(call)) } }
    // POST to a single SCIM group updates it just like PUT. Both call `updateScimGroup`.
    coordinator.run { post("tenants/{id}/scim/v2/Groups/{groupId}") { call.respond(updateScimGroup(call)) } }
    // "delete" is also reachable as a POST action. It goes through `scimGroupAction`, not
    // `deleteScimGroup`.
    listOf("patch", "delete", "deprovision").forEach { action ->
        coordinator.run { post("tenants/{id}/scim/v2/Groups/{groupId}/$action") { call.respond(scimGroupAction(call, action)) } }
    }
    coordinator.run { delete("tenants/{id}/scim/v2/Groups/{groupId}") { call.respond(deleteScimGroup(call)) } }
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
                // of a path reach `aiPlatform` with the same key.
                coordinator.run { get("tenants/{id}/$prefix$suffix") { call.respond(aiPlatform(call, suffix)) } }
            }
        }
        coordinator.run { get("tenants/{id}/${prefix}model-policy/resolve") { call.respond(resolveModelPolicy(call)) } }
        coordinator.run { get("tenants/{id}/${prefix}agents/discoverable") { call.respond(discoverableAgents(call)) } }
        coordinator.run { get("tenants/{id}/${prefix}conversations") { call.respond(conversations(call)) } }
        coordinator.run { get("tenants/{id}/${prefix}conversations/{conversationId}") { call.respond(conversation(call)) } }
        coordinator.run { get("tenants/{id}/${prefix}enterprise-agents/discover") { call.respond(discoverabilityReport(call)) } }
        listOf("qwen-runtime", "governance-policy", "model-policy", "hosting/dns-records").forEach { suffix ->
            if (prefix.isEmpty() || suffix != "hosting/dns-records") {
                // The prefixed family leaves out "hosting/dns-records", so a PUT to that path only
                // works without the "ai-platform/" prefix.
                coordinator.run { put("tenants/{id}/$prefix$suffix") { call.respond(aiPlatformPut(call, suffix)) } }
            }
        }
        coordinator.run { post("tenants/{id}/${prefix}governance-policy") { call.respond(governancePut(call)) } }
        listOf("qwen-runtime/rollback", "qwen-runtime/benchmark", "qwen-runtime/recover", "foundry/deployments", "model-policy/rules", "model-policy/resolve", "model-policy/switch", "model-policy/rollback", "enterprise-agents", "agents", "knowledge-sources", "knowledge-documents", "knowledge/sources", "knowledge/documents", "knowledge/retrieve", "conversations", "billing-overview/capacity", "hosting/subscription/activate", "hosting/domains", "hosting/dns-records", "hosting/mailboxes", "hosting/backups", "hosting/axxiom/ask", "hosting/axxiom/tools/invoke").forEach { suffix ->
            if (prefix.isEmpty() || !suffix.startsWith("hosting/")) {
                // Every suffix starting with "hosting/" is registered only unprefixed. Eight of
                // the twenty-four entries never appear under "ai-platform/". As elsewhere, the
                // handler sees the bare suffix.
                coordinator.run { post("tenants/{id}/$prefix$suffix") { call.respond(aiPlatformPost(call, suffix)) } }
            }
        }
        // `{scenarioSlug}` matches any single path segment directly under the tenant or the
        // prefix. Any new one-segment name followed by "/verify" lands here unless a constant
        // route outranks it.
        coordinator.run { post("tenants/{id}/${prefix}{scenarioSlug}/verify") { call.respond(runScenario(call)) } }
        coordinator.run { post("tenants/{id}/${prefix}agents/{scenarioSlug}/verify") { call.respond(runAgentScenario(call)) } }
        // Here the turn result is wrapped in an `OperationResult` carrying the conversation-turn
        // contract witness. Most other handlers return their own response body.
        coordinator.run { post("tenants/{id}/${prefix}conversations/{conversationId}/turns") { call.respond(OperationResult(Witness(restContract = "axiom-conversation-turn-v1/1.0"), appendTurn(call))) } }
        coordinator.run { get("tenants/{id}/${prefix}conversations/{conversationId}/messages") { call.respond(replayConversation(call)) } }
        coordinator.run { post("tenants/{id}/${prefix}conversations/{conversationId}/messages") { call.respond(converseMessage(call)) } }
        // This is the cross product of two collection names and nine actions, giving eighteen
        // routes per prefix. Both the collection name and the action go to the handler.
        listOf("enterprise-agents", "agents").forEach { agents ->
            listOf("version", "versions/rollout", "versions/rollback", "rollback", "assignments", "deployments", "invoke", "test", "lifecycle").forEach { action ->
                coordinator.run { post("tenants/{id}/$prefix$agents/{agentId}/$action") { call.respond(governedAgentAction(call, action, agents)) } }
            }
        }
        // Revocation works for both "assignments" and "deployments" under either agent collection.
        // The handler is told which sub-collection the id belongs to.
        listOf("enterprise-agents", "agents").forEach { agents ->
            listOf("assignments", "deployments").forEach { assignments ->
                coordinator.run { post("tenants/{id}/$prefix$agents/{agentId}/$assignments/{assignmentId}/revoke") { call.respond(revokeAssignment(call, assignments)) } }
            }
        }
        // Both spellings of the knowledge-source path sync through one handler. The suffix is not
        // passed on, so `syncKnowledgeSource` cannot tell them apart.
        listOf("knowledge/sources/{sourceId}/sync", "knowledge-sources/{sourceId}/sync").forEach { suffix ->
            coordinator.run { post("tenants/{id}/$prefix$suffix") { call.respond(syncKnowledgeSource(call)) } }
        }
        // Unlike sync, the matched suffix is passed on, so the handler can see which spelling was
        // used.
        listOf("knowledge/sources/{sourceId}/verify-connection", "knowledge-sources/{sourceId}/verify-connection").forEach { suffix ->
            coordinator.run { post("tenants/{id}/$prefix$suffix") { call.respond(verifyKnowledgeSource(call, suffix)) } }
        }
        listOf("knowledge/sources/{sourceId}/revoke", "knowledge-sources/{sourceId}/revoke").forEach { suffix ->
            coordinator.run { post("tenants/{id}/$prefix$suffix") { call.respond(revokeKnowledgeSource(call, suffix)) } }
        }
        // Documents accept both the hyphenated and the slash spelling, each handed to the handler
        // as matched.
        listOf("knowledge-documents/{documentId}/revoke", "knowledge/documents/{documentId}/revoke").forEach { suffix ->
            coordinator.run { post("tenants/{id}/$prefix$suffix") { call.respond(revokeKnowledgeDocument(call, suffix)) } }
        }
        coordinator.run { post("tenants/{id}/${prefix}foundry/deployments/{deploymentId}/validate") { call.respond(validateDeployment(call)) } }
        // Deployment "rollback" and "status" are both POSTs sharing one handler keyed by action.
        // "validate" has its own handler.
        listOf("rollback", "status").forEach { action ->
            coordinator.run { post("tenants/{id}/${prefix}foundry/deployments/{deploymentId}/$action") { call.respond(governedDeploymentAction(call, action)) } }
        }
    }
    // `requireHq` runs before `unitEconomics()` is called, so the figures are only computed once
    // that check has returned. Unlike the other routes here, `unitEconomics` takes no call.
    coordinator.run { get("hosting/unit-economics") { requireHq(call); call.respond(unitEconomics()) } }
    coordinator.run { get("hq/enterprise-operations") { call.respond(enterpriseOps(call)) } }
    // These hosting sub-resource actions are registered once, outside the prefix loop, so they
    // have no "ai-platform/" form.
    coordinator.run { post("tenants/{id}/hosting/domains/{domainId}/verify") { call.respond(verifyHostingDomain(call)) } }
    coordinator.run { post("tenants/{id}/hosting/domains/{domainId}/renewal/advance") { call.respond(advanceDomainRenewal(call)) } }
    coordinator.run { post("tenants/{id}/hosting/renewals/{renewalId}/payment") { call.respond(recordRenewalPayment(call)) } }
    coordinator.run { post("tenants/{id}/hosting/backups/{backupId}/restore") { call.respond(restoreHostingBackup(call)) } }
    coordinator.run { post("tenants/{id}/hosting/approvals/{approvalId}/confirm") { call.respond(confirmHostingApproval(call)) } }
    // POST ".../delete" and DELETE on the record both call `deleteHostingDnsRecord`.
    coordinator.run { post("tenants/{id}/hosting/dns-records/{recordId}/delete") { call.respond(deleteHostingDnsRecord(call)) } }
    coordinator.run { delete("tenants/{id}/hosting/dns-records/{recordId}") { call.respond(deleteHostingDnsRecord(call)) } }
    coordinator.run { get("workspace") { call.respond(workspace(call)) } }
    coordinator.run { get("tenants") { call.respond(tenants(call)) } }
    coordinator.run { get("tenants/{id}/memberships") { call.respond(memberships(call)) } }
    // `tenants/{id}` covers only the bare tenant path. Every deeper tenant path above has its own
    // route.
    coordinator.run { get("tenants/{id}") { call.respond(tenant(call)) } }
    coordinator.run { post("tenants/{id}/invitations") { call.respond(invite(call)) } }
    coordinator.run { post("invitations/accept") { call.respond(acceptInvitation(call)) } }
    coordinator.run { get("devices") { call.respond(devices(call)) } }
    coordinator.run { post("devices/{id}/revoke") { call.respond(revokeDevice(call)) } }
    coordinator.run { post("devices/{id}/rename") { call.respond(renameDevice(call)) } }
    coordinator.run { get("billing/state") { call.respond(billingState(call)) } }
    coordinator.run { get("billing/catalogue") { call.respond(billingCatalogue(call)) } }
    coordinator.run { post("billing/vouchers/reserve") { call.respond(reserveVoucher(call)) } }
    coordinator.run { post("billing/vouchers/checkout") { call.respond(voucherCheckout(call)) } }
    coordinator.run { post("billing/checkout") { call.respond(checkout(call)) } }
    coordinator.run { get("billing/portal") { call.respond(portal(call)) } }
    coordinator.run { get("billing/invoices") { call.respond(invoices(call)) } }
    coordinator.run { get("billing/invoices/{invoiceNumber}") { call.respond(invoice(call)) } }
    coordinator.run { post("privacy-requests") { call.respond(createPrivacyRequest(call)) } }
    coordinator.run { get("privacy-requests") { call.respond(privacyRequests(call)) } }
    coordinator.run { get("privacy-requests/export") { call.respond(exportPrivacyRequests(call)) } }
    coordinator.run {
        post("billing/cancel") {
            cancelBilling(call)
            // Whatever `cancelBilling` produces is not used. This route always answers with the
            // billing-cancel contract witness and an empty licence list.
            call.respond(PageEnvelope(Witness(restContract = "axiom-billing-cancel-v1/1.0"), emptyList<AccountLicence>()))
        }
    }
    // Test entitlements exist both per tenant and without a tenant, each with its own activate and
    // revoke handlers.
    coordinator.run { post("tenants/{id}/test-entitlements/activate") { call.respond(activateTenantTestEntitlement(call)) } }
    coordinator.run { post("tenants/{id}/test-entitlements/revoke") { call.respond(revokeTenantTestEntitlement(call)) } }
    coordinator.run { post("test-entitlements/activate") { call.respond(activateTestEntitlement(call)) } }
    coordinator.run { post("test-entitlements/revoke") { call.respond(revokeTestEntitlement(call)) } }
    coordinator.run { post("entitlement-gate/evaluate") { call.respond(evaluateRemoteEntitlement(call)) } }
    coordinator.run { get("tenants/{id}/executives/{executiveId}/messages") { call.respond(executiveMessages(call)) } }
    coordinator.run { post("tenants/{id}/executives/{executiveId}/messages") { call.respond(postExecutiveMessage(call)) } }
    // Hands this same route to `executiveWorkspaceAccountRoutes`, so those paths share the
    // parent's prefix and settings.
    coordinator.executiveWorkspaceAccountRoutes.invoke(this, coordinator)
    // These routes are registered last, under the same parent route as everything else here.
    coordinator.run { developerProgrammeRoutes(coordinator) }
}
