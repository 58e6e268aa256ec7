/*
 * Holds the tenant, agent, conversation, tool and package details prepared for one agent run, plus
 * its limits and network approvals, and checks them before execution. The check method runs in a
 * fixed order. Two gates apply to every agent: a non-blank arbitrary code field, then any
 * authorized tool outside the governed set. Third-party marketplace agents then face a fallback
 * ban, a lifecycle block list, digest provenance, and a state rule that differs for sandbox and
 * live calls. Each failure throws an EnterpriseRuntimeExecutionException with status 403 and its
 * own code, and a normal return means the context passed.
 */
package app.host.account

data class EnterprisePreparedRuntimeContext(
    val tenantId: String,
    val authorized: Boolean,
    val callerAccountId: String? = null,
    val agentId: String? = null,
    val agentName: String? = null,
    val agentVersion: Int? = null,
    val agentInstructions: String? = null,
    val conversationId: String? = null,
    val conversationHistory: List<EnterprisePriorConversationTurn> = emptyList(),
    val permittedCitations: List<EnterpriseGroundedCitationItem> = emptyList(),
    val authorizedTools: List<EnterpriseAuthorizedToolSpec> = emptyList(),
    val restrictedTools: Set<String> = emptySet(),
    val promptInjectionDetected: Boolean = false,
    val promptInjectionIndicators: List<String> = emptyList(),
    val agentOwnershipCategory: String = "COLTER_OWNED_AGENT",
    val isThirdPartyMarketplaceAgent: Boolean = false,
    val publisherId: String? = null,
    val packageId: String? = null,
    val packageVersion: String? = null,
    val packageLifecycleState: String? = null,
    val configurationDigest: String? = null,
    val expectedConfigurationDigest: String? = null,
    val provenanceVerified: Boolean = true,
    val maxTokensPerTurn: Int = 2048,
    val maxToolCallsPerTurn: Int = 8,
    val timeoutMs: Long = 30000,
    val externalNetworkApproved: Boolean = false,
    val approvedExternalTools: Set<String> = emptySet(),
    val approvedExternalHosts: Set<String> = emptySet(),
    val arbitraryCodeFieldDetected: String? = null
) {
    /**
     * Callers pass whether the legacy authorize path was used, whether this is a sandbox test, and
     * the digest sent with the request. The defaults describe a live, non-fallback call with no
     * request digest.
     */
    fun validateThirdPartyMarketplaceIntegrityAndLifecycle(
        usedAuthorizeFallback: Boolean = false,
        isTestSandbox: Boolean = false,
        requestConfigurationDigest: String? = null
    ) {
        if (!arbitraryCodeFieldDetected.isNullOrBlank()) {
            throw EnterpriseRuntimeExecutionException(
                403,
                "ARBITRARY_CODE_EXECUTION_FORBIDDEN",
                "Prepared agent manifest contains forbidden non-declarative execution field '$arbitraryCodeFieldDetected'."
            )
        }
        // The check stops at the first tool name not in the supported set, and the message names
        // only that tool.
        val unknownTool = authorizedTools.firstOrNull { it.toolName !in EnterpriseGovernedToolExecutor.ALL_SUPPORTED_GOVERNED_TOOLS }
        if (unknownTool != null) {
            throw EnterpriseRuntimeExecutionException(
                403,
                "ARBITRARY_CODE_EXECUTION_FORBIDDEN",
                "Prepared agent manifest contains unsupported non-declarative tool '${unknownTool.toolName}'."
            )
        }

        // Any one of three signals marks the agent as third-party: the boolean flag, or either
        // category string compared ignoring case. The default category matches neither string, so
        // a context built with defaults returns right after this.
        val isThirdParty = isThirdPartyMarketplaceAgent ||
                agentOwnershipCategory.equals("THIRD_PARTY_MARKETPLACE_AGENT", ignoreCase = true) ||
                agentOwnershipCategory.equals("MARKETPLACE_AGENT", ignoreCase = true)
        if (!isThirdParty) {
            return
        }

        if (usedAuthorizeFallback) {
            throw EnterpriseRuntimeExecutionException(
                403,
                "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                "Third-party marketplace agents require /runtime-execution/prepare with verified package provenance; legacy /authorize fallback is forbidden."
            )
        }

        // The state is trimmed and upper-cased, so " revoked " matches REVOKED. A null state
        // passes this block list and is handled by the later state checks.
        val state = packageLifecycleState?.trim()?.uppercase()
        val forbiddenStates = setOf("SUSPENDED", "RETIRED", "REVOKED")
        if (state in forbiddenStates) {
            val pId = packageId ?: agentId ?: "unknown"
            throw EnterpriseRuntimeExecutionException(
                403,
                "AGENT_SUSPENDED_OR_REVOKED",
                "Third-party marketplace agent '$pId' is $state and cannot execute."
            )
        }

        val sha256Regex = "^[0-9a-fA-F]{64}$".toRegex()
        // Trims the digest and strips an optional "sha256:" prefix; blank input yields null.
        fun normalize(digest: String?): String? {
            if (digest == null) return null
            val trimmed = digest.trim()
            if (trimmed.isEmpty()) return null
            return if (trimmed.startsWith("sha256:", ignoreCase = true)) {
                // Substring 7 drops exactly the seven characters of "sha256:", and the second trim
                // then turns "SHA256: abc" into "abc".
                trimmed.substring(7).trim()
            } else {
                trimmed
            }
        }

        val normalizedConfigDigest = normalize(configurationDigest)
        val normalizedExpectedDigest = normalize(expectedConfigurationDigest)
        val normalizedRequestDigest = normalize(requestConfigurationDigest)

        // Every part must hold: the provenance flag is set, the stored digest is exactly 64 hex
        // characters, and the expected and request digests are each absent or equal to it ignoring
        // case. For example, a stored "sha256:AB…" of 64 hex characters with a request digest
        // "ab…" passes. A missing stored digest fails even when the other two are absent.
        val verified = provenanceVerified && 
                !normalizedConfigDigest.isNullOrEmpty() && normalizedConfigDigest!!.matches(sha256Regex) &&
                (normalizedExpectedDigest.isNullOrEmpty() || normalizedExpectedDigest.equals(normalizedConfigDigest, ignoreCase = true)) &&
                (normalizedRequestDigest.isNullOrEmpty() || normalizedRequestDigest.equals(normalizedConfigDigest, ignoreCase = true))

        if (!verified) {
            throw EnterpriseRuntimeExecutionException(
                403,
                "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                "Third-party marketplace agent package integrity or configurationDigest provenance verification failed."
            )
        }

        // In sandbox mode a null state is allowed, and any state outside the five listed fails. In
        // live mode only PUBLISHED passes, so a null state fails and is reported as UNSPECIFIED.
        if (isTestSandbox) {
            val allowedTestStates = setOf("DRAFT", "TESTING", "REVIEW_REQUIRED", "APPROVED", "PUBLISHED")
            if (state != null && state !in allowedTestStates) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "AGENT_NOT_PUBLISHED_FOR_INVOKE",
                    "Third-party marketplace agent in state '$state' is not eligible for sandbox testing."
                )
            }
        } else if (state != "PUBLISHED") {
            throw EnterpriseRuntimeExecutionException(
                403,
                "AGENT_NOT_PUBLISHED_FOR_INVOKE",
                "Third-party marketplace agent must be in PUBLISHED state for live invocation (current state: '${state ?: "UNSPECIFIED"}')."
            )
        }
    }
}
