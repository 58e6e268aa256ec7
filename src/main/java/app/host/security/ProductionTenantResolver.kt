package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.ResolvedTenantContext
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason
import app.shared.domain.TenantMembership
import java.sql.SQLException
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Resolves `(userId, entraTenantId, requestedTenantId)` into a
 * [ResolvedTenantContext], using the [TenantMembershipRepository] as the
 * membership roster and the [TenantIsolationGuard] for the EROAD and
 * allow-list checks.
 *
 * **Decision procedure.** Resolution reads the effective memberships for the
 * asserted user via [TenantMembershipRepository.effectiveMembershipsFor].
 * Each failure mode denies:
 * - a blank `userId` or Entra tenant id is denied outright
 *   ([TenantDenialReason.MISSING_IDENTITY]) before any store read;
 * - a backing-store failure is a **deny**
 *   ([TenantDenialReason.MEMBERSHIP_UNAVAILABLE]);
 * - no effective membership is denied rather than defaulted;
 * - a membership bound to a different Entra tenant is unreachable
 *   ([TenantDenialReason.WRONG_ENTRA_TENANT]);
 * - membership to a tenant that is not active is unreachable
 *   ([TenantDenialReason.TENANT_NOT_PROVISIONED]);
 * - a request for a tenant the user is not authorised on is denied
 *   ([TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH]).
 *
 * The user-requested id is only an explicit-switch hint; the server
 * decides which active tenant the resolved context is anchored on.
 *
 * @param membershipStore the membership roster.
 * @param guard the isolation guard.
 * @param clock wall-clock seam (defaults to `Clock.System`).
 * @param hostedMode hosted-mode flag. Defaults to `true`.
 */
class ProductionTenantResolver(
    private val membershipStore: TenantMembershipRepository,
    private val guard: TenantIsolationGuard,
    private val clock: Clock = Clock.System,
    private val hostedMode: Boolean = true,
) {

    /**
     * Resolve the [TenantContextResolution] for a fully-authenticated
     * request.
     *
     * The whole decision — the effective read, the Entra-tenant binding
     * check, the tenant lookups and status gates — runs inside
     * [TenantMembershipRepository.consistentRead], so it is taken against a
     * single read-consistent view of the store.
     */
    fun resolve(
        userId: String,
        entraTenantId: String,
        requestedTenantId: String?,
        now: Instant = clock.now(),
    ): TenantContextResolution = membershipStore.consistentRead {
        // A missing/blank claim denies before any membership lookup.
        if (userId.isBlank()) {
            // Both blank checks return before effectiveMembershipsFor is called, so no store read
            // happens for an incomplete identity.
            return@consistentRead denied(
                TenantDenialReason.MISSING_IDENTITY,
                "validated user id required",
            )
        }
        if (entraTenantId.isBlank()) {
            return@consistentRead denied(
                TenantDenialReason.MISSING_IDENTITY,
                "entra tenant id required",
            )
        }
        // A SQLException from any read inside this block, including the findTenant calls made by
        // the Entra-binding filter, lands in the catch below and denies with
        // MEMBERSHIP_UNAVAILABLE instead of escaping.
        val activeBound: Pair<List<TenantMembership>, List<ProvisionedTenant>> = try {
            val membershipsForUser = membershipStore.effectiveMembershipsFor(userId, now)
            if (membershipsForUser.isEmpty()) {
                return@consistentRead denied(
                    TenantDenialReason.MISSING_MEMBERSHIP,
                    "no effective membership for $userId",
                )
            }
            // Each membership costs one findTenant read here and another in the lookup below, so a
            // user with n bound memberships triggers 2n tenant reads in the same consistent view.
            val entraTenantBound = membershipsForUser.filter { membership ->
                membershipEntraTenantMatches(membership, entraTenantId)
            }
            if (entraTenantBound.isEmpty()) {
                return@consistentRead denied(
                    TenantDenialReason.WRONG_ENTRA_TENANT,
                    "no membership is bound to the authenticated Entra tenant",
                )
            }
            // A membership whose tenant row has disappeared is dropped silently by mapNotNull
            // rather than denied; the filter above already excluded it, so this only matters if
            // the row vanishes between reads.
            val tenants = entraTenantBound.mapNotNull { membership ->
                membershipStore.findTenant(membership.tenantExternalId)
            }
            val activeTenants = tenants.filter { it.status == ProvisionedTenantStatus.ACTIVE }
            if (activeTenants.isEmpty()) {
                return@consistentRead denied(
                    TenantDenialReason.TENANT_NOT_PROVISIONED,
                    "no active tenant for any effective membership",
                )
            }
            entraTenantBound to activeTenants
        } catch (e: SQLException) {
            return@consistentRead denied(
                TenantDenialReason.MEMBERSHIP_UNAVAILABLE,
                "membership store unavailable",
            )
        }

        // tenantBound still holds memberships of inactive tenants; selectMembership filters them
        // against activeTenantIds, so both lists are passed on.
        val (tenantBound, activeTenants) = activeBound

        val activeTenantIds = activeTenants.map { it.externalId }.toSet()

        // A null result means either the requested id is not among the active bound tenants, or no
        // id was requested and the count of active bound memberships is not exactly one.
        val membership = selectMembership(
            entraTenantBound = tenantBound,
            activeTenantIds = activeTenantIds,
            requestedTenantId = requestedTenantId,
        )
            ?: return@consistentRead denied(
                if (requestedTenantId != null) {
                    // An explicit request that matches nothing is reported as an unauthorised
                    // switch even when the user has only one active tenant.
                    TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH
                } else {
                    // Reached only with no requested id and two or more active bound memberships,
                    // because zero was already denied above.
                    TenantDenialReason.AMBIGUOUS_MEMBERSHIP
                },
                if (requestedTenantId != null) {
                    "requested tenant $requestedTenantId not authorised by an active, bound membership"
                } else {
                    "multiple tenants and no server-authoritative selection"
                },
            )

        // The EROAD and allow-list checks run after selection, so they apply to the chosen tenant
        // only, not to every membership the user holds.
        val selectedTenantExternalId = membership.tenantExternalId

        // An EROAD tenant reference is denied outright.
        if (guard.isEroadReference(selectedTenantExternalId)) {
            return@consistentRead denied(
                TenantDenialReason.EROAD_REFERENCE,
                "EROAD tenant reference denied from Colter context",
            )
        }

        // A tenant that is active in the store but missing from the allow-list is denied with the
        // same reason as an inactive one, so callers cannot tell the two apart.
        if (!guard.allowList().contains(selectedTenantExternalId)) {
            return@consistentRead denied(
                TenantDenialReason.TENANT_NOT_PROVISIONED,
                "tenant $selectedTenantExternalId not in server-side allow-list",
            )
        }

        // Roles and the autonomy ceiling come from the selected membership
        // row, not from the request.
        TenantContextResolution.Resolved(
            ResolvedTenantContext(
                tenantId = selectedTenantExternalId,
                userId = userId,
                roles = membership.roles,
                autonomyCeiling = membership.autonomyCeiling,
                assertedAt = now,
                evidenceRef = membership.evidenceAuditRef,
            ),
        )
    }

    /**
     * Generic active-membership policy.
     *
     * More than one active, Entra-tenant-bound membership is ambiguous unless
     * the request explicitly names one of those authorised tenants. There is
     * no first-membership fallback.
     */
    private fun selectMembership(
        entraTenantBound: List<TenantMembership>,
        activeTenantIds: Set<String>,
        requestedTenantId: String?,
    ): TenantMembership? {
        val activeBound = entraTenantBound.filter { activeTenantIds.contains(it.tenantExternalId) }
        return if (requestedTenantId != null) {
            // If two memberships share the requested tenant id, firstOrNull takes the first in
            // store order, and its roles and ceiling are the ones used.
            activeBound.firstOrNull { it.tenantExternalId == requestedTenantId }
        } else {
            // singleOrNull yields null for both zero and two or more matches, which is what rules
            // out a first-membership fallback.
            activeBound.singleOrNull()
        }
    }

    /**
     * The membership's tenant must be bound to the authenticated Entra
     * tenant. [TenantMembership] does not carry the Entra tenant id
     * directly — that lives on the [ProvisionedTenant] row, so the tenant
     * is looked up through the membership store.
     *
     * No tenant row → not bound.
     */
    private fun membershipEntraTenantMatches(
        membership: TenantMembership,
        entraTenantId: String,
    ): Boolean {
        // A missing tenant row counts as unbound, so an orphaned membership leads to
        // WRONG_ENTRA_TENANT rather than a lookup error.
        val tenant = membershipStore.findTenant(membership.tenantExternalId) ?: return false
        return tenant.entraTenantId == entraTenantId
    }

    private fun denied(reason: TenantDenialReason, detail: String): TenantContextResolution.Denied =
        TenantContextResolution.Denied(reason = reason, detail = detail)
}
