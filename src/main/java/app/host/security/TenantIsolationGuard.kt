package app.host.security

import app.shared.domain.AuthenticatedHuman
import java.util.regex.Pattern

/**
 * Guard enforcing tenant isolation at the application layer. Every request that says
 * "give me tenant X's data" routes through here.
 */
class TenantIsolationGuard(
    private val colterTenantAllowList: Set<String>,
    private val eroadDenyPatterns: List<Pattern> = defaultEroadDenyPatterns,
) {
    /**
     * Resolve which tenant a request applies to. Either explicit param or first
     * tenant membership is used. ANY mismatch is denied.
     */
    fun resolveTenant(human: AuthenticatedHuman, requestedTenantId: String?): TenantResolution {
        // An explicit requested id takes precedence over membership; an empty membership list with
        // no requested id is denied.
        val effective = requestedTenantId ?: human.tenantMemberships.firstOrNull()
            ?: return TenantResolution.Denied("no tenant membership")

        // Membership is checked before the allow list, so a tenant the human doesn't belong to is
        // refused even if provisioned.
        if (!human.isMemberOf(effective)) {
            return TenantResolution.Denied("human not member of tenant $effective")
        }
        if (effective !in colterTenantAllowList) {
            return TenantResolution.Denied("tenant $effective not provisioned")
        }
        // Applied after the allow list, so a provisioned id that matches a deny pattern is still
        // refused.
        if (isEroadReference(effective)) {
            return TenantResolution.Denied("EROAD tenant reference denied from Colter context")
        }
        return TenantResolution.Allowed(effective)
    }

    /** Detect EROAD references in any payload string. */
    fun isEroadReference(payload: String): Boolean {
        // The patterns are written in lower case, so lowering the payload first makes matching
        // case-insensitive.
        val lower = payload.lowercase()
        // Uses find(), so a pattern matching anywhere inside the string is enough; the whole
        // string need not match.
        return eroadDenyPatterns.any { it.matcher(lower).find() }
    }

    fun allowList(): Set<String> = colterTenantAllowList

    companion object {
        /**
         * Each separator class allows at most one of hyphen, dot, underscore or space, or none at
         * all.
         */
        val defaultEroadDenyPatterns: List<Pattern> = listOf(
            Pattern.compile("eroad[-._ ]?azure"),
            Pattern.compile("eroad[-._ ]?tenant"),
            Pattern.compile("eroad[-._ ]?repo"),
            Pattern.compile("eroad[-._ ]?credential"),
            Pattern.compile("eroad[-._ ]?customer[-._ ]?data"),
            Pattern.compile("eramsprod"),
            Pattern.compile("erams-prod"),
            Pattern.compile("eroad\\.com/.*secret"),
            Pattern.compile("/users/sample/mental"),
            Pattern.compile("erms- sovereign"),
        )
    }

    /** Verify a tenant scope for a READ request. */
    fun enforceReadScope(human: AuthenticatedHuman, queryTenantId: String): TenantResolution {
        // Same checks and order as resolveTenant, but with no fallback to a membership when the id
        // is absent.
        if (!human.isMemberOf(queryTenantId)) return TenantResolution.Denied("cross-tenant read denied")
        if (queryTenantId !in colterTenantAllowList) return TenantResolution.Denied("tenant not provisioned")
        if (isEroadReference(queryTenantId)) return TenantResolution.Denied("EROAD tenant read denied")
        return TenantResolution.Allowed(queryTenantId)
    }

    /** Verify a tenant scope for a WRITE request. */
    fun enforceWriteScope(human: AuthenticatedHuman, targetTenantId: String): TenantResolution {
        if (!human.isMemberOf(targetTenantId)) return TenantResolution.Denied("cross-tenant write denied")
        if (targetTenantId !in colterTenantAllowList) return TenantResolution.Denied("tenant not provisioned")
        if (isEroadReference(targetTenantId)) return TenantResolution.Denied("EROAD tenant write denied")
        return TenantResolution.Allowed(targetTenantId)
    }
}
