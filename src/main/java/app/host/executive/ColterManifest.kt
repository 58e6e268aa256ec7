/*
 * Builds, once, the fixed configuration of the COLTER executive as three values: an
 * ExecutiveManifest, an ExecutiveCharter and an AuthorityPolicy. All three are assembled in one
 * init block from literal lists, strings and numbers, with no parameters, so any change means
 * editing this code. They share the executive id "colter" and version 1. The manifest's
 * founder-approval list repeats the policy's write actions name for name, so editing one list
 * without the other leaves them unequal. Timestamps come from the system clock when the object is
 * first initialised.
 */
package app.host.executive

import app.shared.domain.ApprovalRules
import app.shared.domain.AuthorityAction
import app.shared.domain.AuthorityInheritanceRules
import app.shared.domain.AuthorityPolicy
import app.shared.domain.EmergencyStopBehaviour
import app.shared.domain.ExecutiveBudget
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveClassification
import app.shared.domain.ExecutiveManifest
import app.shared.domain.Id
import app.shared.domain.MemoryScope
import app.shared.domain.ModelPolicy
import app.shared.domain.ProhibitedAction
import app.shared.domain.SkillBinding
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkerAuthorityRestrictions
import kotlinx.datetime.Clock

/**
 * The static manifest, charter and authority policy for the COLTER permanent executive.
 */
object ColterManifest {
    /**
     * Holds identity, vault paths, skill bindings, memory scope, model and tool policy, approval
     * rules and budgets. It is declared without an initialiser, so Kotlin requires the init block
     * to assign it exactly once. The memory scope reads the State folders of seven other
     * executives but marks only the Charter folders of Axiom, Calder and Orion as protected.
     * Writes stay under /Executives/Colter and five /Company subfolders. The allowed and denied
     * tool lists share no name.
     */
    val manifest: ExecutiveManifest
    /**
     * Holds descriptive text for COLTER: purpose, mission, responsibilities and non-goals. It
     * lists no primary skills, while the manifest binds five.
     */
    val charter: ExecutiveCharter
    /**
     * Records which actions COLTER may read or write, which are prohibited outright, how far it
     * may delegate and the limits placed on its workers.
     */
    val authorityPolicy: AuthorityPolicy

    /**
     * Kotlin runs this block once, when ColterManifest is first accessed, and JVM class
     * initialisation confines that run to one thread. Every Clock.System.now() below is evaluated
     * at that moment, so createdAt and updatedAt reflect first access in the running process.
     * Because they are separate calls, the timestamps can differ slightly from one another.
     */
    init {
        // This is kept in a local only to pass into the manifest; the charter and the policy carry
        // no classification.
        val classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE
        // Budget figures, traced: wallClockLimitMs is 2 × 60 × 60 × 1000 = 7,200,000 ms, two
        // hours. In each TokenBudget the third argument equals the sum of the first two, e.g.
        // 60,000 + 15,000 = 75,000 and 15,000,000 + 3,000,000 = 18,000,000. The executive daily
        // total of 750,000 is ten single-run totals of 75,000, and the company daily total of
        // 3,750,000 is five executive daily totals. costCeilings repeats maximumSingleRun. Skill
        // priorities run from 10 to 50 in steps of ten. founderRequired holds the same eighteen
        // names, in the same order, as the policy's writeActions.
        manifest = ExecutiveManifest(
            executiveId = "colter",
            name = "COLTER",
            title = "Company executive",
            department = "COMPANY",
            ownerType = "COLTER",
            ownerName = "Founder and Chairman",
            replacesEmployee = "executive",
            classification = classification,
            charterPath = "/Executives/Colter/Charter/Colter-Charter.json",
            authorityPolicyPath = "/Executives/Colter/Charter/Colter-Authority-Policy.json",
            skillBindings = listOf(
                SkillBinding(Id("company-coordination"), priority = 10),
                SkillBinding(Id("executive-orchestration"), priority = 20),
                SkillBinding(Id("decision-and-risk-governance"), priority = 30),
                SkillBinding(Id("strategy-drift-detection"), priority = 40),
                SkillBinding(Id("evidence-publication"), priority = 50),
            ),
            secondarySkillBindings = emptyList(),
            memoryScope = MemoryScope(
                readPaths = listOf(
                    "/Executives/Colter/*",
                    "/Architecture/*",
                    "/Decisions/*",
                    "/Risks/*",
                    "/Company/*",
                    "/Executives/Axiom/State/*",
                    "/Executives/Calder/State/*",
                    "/Executives/Orion/State/*",
                    "/Executives/Rhys/State/*",
                    "/Executives/Ezra/State/*",
                    "/Executives/Aria/State/*",
                    "/Executives/Juno/State/*",
                ),
                writePaths = listOf(
                    "/Executives/Colter/*",
                    "/Company/Objectives/*",
                    "/Company/Decisions/*",
                    "/Company/Risks/*",
                    "/Company/Scorecards/*",
                    "/Company/Operating-Reviews/*",
                ),
                protectedPaths = listOf(
                    "/Executives/Axiom/Charter/*",
                    "/Executives/Calder/Charter/*",
                    "/Executives/Orion/Charter/*",
                ),
            ),
            modelPolicy = ModelPolicy(
                defaultModelTier = "deterministic-capable-default",
                allowedModelTiers = listOf("advanced-reasoning"),
                forbiddenModelTiers = listOf("cost-conscious"),
                defaultModelId = "model-local",
            ),
            toolPermissions = ToolPermissions(
                allowedTools = listOf(
                    "read-file", "search", "evidence-publisher", "review-publisher",
                    "scorecard-publisher", "risk-register", "decision-register",
                ),
                deniedTools = listOf("production-deploy", "billing-access", "code-write", "money-transfer"),
            ),
            approvalRules = ApprovalRules(
                founderRequired = listOf(
                    "commit-company-capital", "change-product-strategy", "change-pricing",
                    "make-public-commitment", "enter-contract", "create-paid-resources",
                    "hire-human", "change-executive-authority", "terminate-permanent-executive",
                    "deploy-production", "merge-protected-change", "change-company-ownership",
                    "modify-code", "create-branch", "create-worktree", "install-permanent-skill",
                    "rotate-keys", "delete-data",
                ),
            ),
            budgetPolicy = ExecutiveBudget(
                maximumSingleRun = app.shared.domain.TokenBudget(60_000, 15_000, 75_000),
                executiveDailyAllocation = app.shared.domain.TokenBudget(600_000, 150_000, 750_000),
                companyDailyAllocation = app.shared.domain.TokenBudget(3_000_000, 750_000, 3_750_000),
                companyMonthlyAllocation = app.shared.domain.TokenBudget(15_000_000, 3_000_000, 18_000_000),
                costCeilings = app.shared.domain.TokenBudget(60_000, 15_000, 75_000),
                wallClockLimitMs = 2L * 60L * 60L * 1000L,
            ),
            vaultRoot = "/Executives/Colter",
            version = 1,
            createdAt = Clock.System.now(),
            updatedAt = Clock.System.now(),
        )

        // The charter's executiveId and version match the manifest's. Its non-goals name AXIOM and
        // CALDER, two of the executives whose Charter folders the manifest marks as protected.
        charter = ExecutiveCharter(
            executiveId = "colter",
            purpose = "Permanent executive governance of the Colter company: direction, objectives, " +
                "executive coordination, founder-decision surfacing, and the truthful reporting of company state.",
            mission = "Maintain company direction, coordinate the permanent executive team, govern " +
                "priorities, surface founder decisions, prevent executives working against each other, " +
                "and report the true state of the company without fabrication.",
            operatingResponsibilities = "Company strategy, executive coordination, objective hierarchy, " +
                "company priorities, the decision and risk registers, executive health, the company " +
                "scorecard, and operating/strategic reviews.",
            primarySkills = emptyList(),
            explicitNonGoals = listOf(
                "Detailed engineering work owned by AXIOM",
                "Detailed finance work owned by CALDER (when staffed)",
                "Replacing department executives",
                "Customer-facing product features as an executive",
                "Founders' irreversible decisions",
            ),
            governingFounder = "operator",
            version = 1,
            createdAt = Clock.System.now(),
        )

        // Every write action uses resourceScope "*", and their names match the manifest's
        // founderRequired list one for one, so adding a write action here without adding it there
        // leaves the two unequal. Among the read actions, only read-company-knowledge has a
        // narrower scope, a comma-joined string of five path patterns, and three actions carry a
        // single condition each. The three positional false arguments after named ones compile
        // only while the named arguments stay in their declared positions. Worker limits trace as
        // 15 × 60 × 1000 = 900,000 ms, fifteen minutes, with a budget of 30,000 + 10,000 = 40,000.
        authorityPolicy = AuthorityPolicy(
            executiveId = "colter",
            readActions = listOf(
                AuthorityAction("read-company-knowledge", resourceScope = "/Executives/Colter/*,/Architecture/*,/Decisions/*,/Risks/*,/Company/*"),
                AuthorityAction("inspect-executive-state", resourceScope = "*"),
                AuthorityAction("create-company-objective", resourceScope = "*"),
                AuthorityAction("assign-approved-objective", resourceScope = "*", conditions = listOf("objective must be approved")),
                AuthorityAction("reprioritise-uncommitted-work", resourceScope = "*", conditions = listOf("work must be uncommitted")),
                AuthorityAction("request-status-report", resourceScope = "*"),
                AuthorityAction("detect-conflicts", resourceScope = "*"),
                AuthorityAction("detect-dependencies", resourceScope = "*"),
                AuthorityAction("pause-policy-violating-work", resourceScope = "*", conditions = listOf("must cite the violated policy")),
                AuthorityAction("create-founder-decision-request", resourceScope = "*"),
                AuthorityAction("publish-operating-review", resourceScope = "*"),
                AuthorityAction("create-plan", resourceScope = "*"),
                AuthorityAction("publish-evidence", resourceScope = "*"),
                AuthorityAction("propose-skill", resourceScope = "*"),
            ),
            writeActions = listOf(
                AuthorityAction("commit-company-capital", resourceScope = "*"),
                AuthorityAction("change-product-strategy", resourceScope = "*"),
                AuthorityAction("change-pricing", resourceScope = "*"),
                AuthorityAction("make-public-commitment", resourceScope = "*"),
                AuthorityAction("enter-contract", resourceScope = "*"),
                AuthorityAction("create-paid-resources", resourceScope = "*"),
                AuthorityAction("hire-human", resourceScope = "*"),
                AuthorityAction("change-executive-authority", resourceScope = "*"),
                AuthorityAction("terminate-permanent-executive", resourceScope = "*"),
                AuthorityAction("deploy-production", resourceScope = "*"),
                AuthorityAction("merge-protected-change", resourceScope = "*"),
                AuthorityAction("change-company-ownership", resourceScope = "*"),
                AuthorityAction("modify-code", resourceScope = "*"),
                AuthorityAction("create-branch", resourceScope = "*"),
                AuthorityAction("create-worktree", resourceScope = "*"),
                AuthorityAction("install-permanent-skill", resourceScope = "*"),
                AuthorityAction("rotate-keys", resourceScope = "*"),
                AuthorityAction("delete-data", resourceScope = "*"),
            ),
            prohibitedActions = listOf(
                ProhibitedAction("modify-own-authority", "An executive may not modify its own authority"),
                ProhibitedAction("fabricate-company-performance", "Company performance must be truthful"),
                ProhibitedAction("hide-executive-failure", "Executive failure must be reported"),
                ProhibitedAction("erase-audit-evidence", "Audit evidence is immutable"),
                ProhibitedAction("expose-secrets", "Secrets must never be exposed"),
                ProhibitedAction("bypass-approvals", "Approvals must not be bypassed"),
                ProhibitedAction("perform-department-work-when-owner-exists", "COLTER may not perform detailed department work when an executive owner exists"),
                ProhibitedAction("silently-override-founder-decision", "Founder decisions may not be silently overridden"),
                ProhibitedAction("create-paid-resources-without-approval", "Paid resources require approval"),
                ProhibitedAction("alter-audit-history", "Audit history is immutable"),
                ProhibitedAction("grant-self-authority", "An executive may not grant itself new authority"),
                ProhibitedAction("conceal-failure", "Failures must be reported, not concealed"),
            ),
            emergencyStopBehavior = EmergencyStopBehaviour.HALT_AFTER_CURRENT_STEP,
            inheritanceRules = AuthorityInheritanceRules(
                mayDelegateTo = listOf("worker"),
                maximumDelegationDepth = 1,
                false,
                false,
                false,
            ),
            workerRestrictions = WorkerAuthorityRestrictions(
                maximumWorkerCount = 4,
                budgetShare = app.shared.domain.TokenBudget(30_000, 10_000, 40_000),
                maximumDuration = 15L * 60L * 1000L,
            ),
            version = 1,
        )
    }
}
