/*
 * Maps free-form role strings, including alternative stored labels, onto six canonical enterprise
 * roles and answers permission questions from them. Every helper in the companion goes through
 * fromRawOrLegacy, which returns null for null or unrecognised input, so an unknown string fails
 * each validity and permission check.
 */
package app.host.account

/**
 * Canonical organisation/enterprise roles.
 */
enum class CanonicalEnterpriseRole(
    val displayName: String,
) {
    OWNER(displayName = "Organisation Owner"),
    ENTERPRISE_ADMIN(displayName = "Enterprise Administrator"),
    AI_ADMIN(displayName = "AI Administrator"),
    DEPARTMENT_MANAGER(displayName = "Department Manager"),
    EMPLOYEE(displayName = "Employee"),
    READ_ONLY_ANALYST(displayName = "Read-Only Analyst"),
    ;

    companion object {
        /**
         * Legacy stored / API labels → canonical role.
         */
        fun fromRawOrLegacy(raw: String?): CanonicalEnterpriseRole? {
            // Matching ignores case and surrounding whitespace, so " admin " becomes "ADMIN" and
            // maps to ENTERPRISE_ADMIN.
            when (raw?.trim()?.uppercase()) {
                "OWNER", "ORGANISATION_OWNER", "ORGANIZATION_OWNER", "WORKSPACE_OWNER" -> return OWNER
                "ENTERPRISE_ADMIN", "ORGANISATION_ADMIN", "ORGANIZATION_ADMIN", "ADMIN",
                "BILLING_ADMIN",
                -> return ENTERPRISE_ADMIN
                "AI_ADMIN", "AI_ADMINISTRATOR", "PROVIDER_ADMIN", "SECURITY_ADMIN" -> return AI_ADMIN
                "DEPARTMENT_MANAGER", "DEPT_MANAGER", "MANAGER" -> return DEPARTMENT_MANAGER
                "EMPLOYEE", "MEMBER", "ASSESSMENT_PARTICIPANT", "STAFF", "USER" -> return EMPLOYEE
                "READ_ONLY_ANALYST", "READ_ONLY", "VIEWER", "READ_ONLY_AUDITOR",
                "ANALYST",
                "AUDITOR",
                -> return READ_ONLY_ANALYST
                "WORKSPACE_ADMIN", "ORG_ADMIN" -> return ENTERPRISE_ADMIN
                else -> return null
            }
        }

        /**
         * A recognised label yields the canonical enum name, an unknown one is echoed trimmed and
         * upper-cased, and null yields an empty string.
         */
        fun normalizeRoleCode(raw: String?): String = fromRawOrLegacy(raw)?.name ?: raw?.trim()?.uppercase().orEmpty()

        fun normalizeOrEcho(raw: String?): String = normalizeRoleCode(raw)

        /**
         * Unrecognised input keeps its original casing and is only trimmed, unlike
         * normalizeRoleCode.
         */
        fun displayNameFor(raw: String?): String = fromRawOrLegacy(raw)?.displayName ?: raw?.trim().orEmpty()

        fun isValidRole(raw: String?): Boolean = fromRawOrLegacy(raw) != null

        /** Any recognised role except [OWNER]. */
        fun isValidInvitationOrAssignmentRole(raw: String?): Boolean = fromRawOrLegacy(raw)?.let { it !== OWNER } == true

        /**
         * A null role is never in the set, so unrecognised input returns false.
         */
        fun canPurchaseOrganisationStoreProducts(raw: String?): Boolean {
            val role = fromRawOrLegacy(raw)
            return role in setOf(OWNER, ENTERPRISE_ADMIN)
        }

        /**
         * Unlike the purchase and refund checks, this also admits AI_ADMIN, so "SECURITY_ADMIN"
         * passes here but fails canPurchaseOrganisationStoreProducts.
         */
        fun canManageOrganisationStoreSeats(raw: String?): Boolean {
            val role = fromRawOrLegacy(raw)
            return role in setOf(OWNER, ENTERPRISE_ADMIN, AI_ADMIN)
        }

        fun canRefundRevokeOrganisationStoreProducts(raw: String?): Boolean {
            val role = fromRawOrLegacy(raw)
            return role in setOf(OWNER, ENTERPRISE_ADMIN)
        }
    }
}
