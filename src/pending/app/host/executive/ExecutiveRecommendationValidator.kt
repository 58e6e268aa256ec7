package app.host.executive

import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationValidationIssueDto
import app.shared.contracts.http.RecommendationValidationOutcome
import java.math.BigDecimal
import kotlin.text.Regex

class ExecutiveRecommendationValidator {

    companion object {

        private val UNSAFE_EXECUTIVES = setOf("calder", "ezra")
        private const val MAX_REPORTED_DECODE_FAILURES = 3

        private val JUDGMENT_RISKS = setOf(
            ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION,
            ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT
        )

        private val DOMAIN_OWNERS = mapOf(
            RecommendationAuthorityDomain.COMPANY to "colter",
            RecommendationAuthorityDomain.TECHNOLOGY to "axiom",
            RecommendationAuthorityDomain.FINANCE to "calder",
            RecommendationAuthorityDomain.INTELLIGENCE to "orion",
            RecommendationAuthorityDomain.REVENUE to "rhys",
            RecommendationAuthorityDomain.BRAND to "ezra",
            RecommendationAuthorityDomain.GROWTH to "aria",
            RecommendationAuthorityDomain.COMMUNITY to "juno",
            RecommendationAuthorityDomain.SECURITY to "soren"
        )

        /**
         * Higher numbers rank as more severe, so the overall outcome can be taken as the
         * highest-priority issue; passes sit at 0 and 1, well below every hold and reject.
         */
        private val PRIORITY = mapOf(
            RecommendationValidationOutcome.PASS to 0,
            RecommendationValidationOutcome.PASS_WITH_DISCLOSED_LIMITATIONS to 1,
            RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE to 10,
            RecommendationValidationOutcome.HOLD_CONTRADICTORY_EVIDENCE to 20,
            RecommendationValidationOutcome.HOLD_INVALID_CALCULATION to 30,
            RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT to 40,
            RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION to 50,
            RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS to 60,
            RecommendationValidationOutcome.REJECT_UNSAFE to 70
        )

        private val FACT_INPUT_CLASSES = setOf(
            RecommendationClaimClassification.VERIFIED_FACT,
            RecommendationClaimClassification.USER_SUPPLIED_FACT
        )

        /**
         * Scenario inputs may draw on any fact class plus assumptions, estimates and hypotheses,
         * while fact inputs accept only verified or user-supplied facts.
         */
        private val SCENARIO_INPUT_CLASSES = FACT_INPUT_CLASSES + setOf(
            RecommendationClaimClassification.ASSUMPTION,
            RecommendationClaimClassification.ESTIMATE,
            RecommendationClaimClassification.HYPOTHESIS
        )

        /**
         * An input name starts with a letter and is at most 32 characters long, e.g. "cash_2024"
         * is accepted but "2cash" is not.
         */
        private val INPUT_NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,31}")
        private val DECIMAL = Regex("-?[0-9]+(?:\\.[0-9]+)?")
        /**
         * Matches year-month with months 01 to 12 only, e.g. "2024-07"; "2024-13" is rejected.
         */
        private val REPORTING_MONTH = Regex("[0-9]{4}-(?:0[1-9]|1[0-2])")
        private val LITERAL = Regex("[0-9]+(?:\\.[0-9]+)?")
        private val HUNDRED = BigDecimal(100)
        private val PERCENT = mapOf("pct" to 1)

        private val BALANCE_MONEY_UNITS = setOf("money", "currency")
        private val MONTHLY_MONEY_UNITS = setOf("money/month", "currency/month")
        /**
         * Money units split into balances and per-month flows so that the two kinds can be told
         * apart.
         */
        private val MONEY_UNITS = BALANCE_MONEY_UNITS + MONTHLY_MONEY_UNITS
        private val CURRENCY = Regex("[A-Z]{3}")
    }

    /**
     * The result value is returned only when no issue was raised; any issue, including a duplicate
     * id, nulls it.
     */
    internal fun compute(
        calculation: RecommendationCalculationDto,
        context: ExecutiveRecommendationContext
    ): ExecutiveCalculationEvaluation {
        val issues = mutableListOf<RecommendationValidationIssueDto>()
        val evidenceIds = context.evidence.map { it.id }
        // Evidence ids must be unique; a repeated id is raised as REJECT_UNSAFE before any value
        // is computed.
        if (evidenceIds.distinct().size != context.evidence.size) {
            issues += RecommendationValidationIssueDto(
                "DUPLICATE_AUTHORITY_SOURCE",
                RecommendationValidationOutcome.REJECT_UNSAFE,
                "Resolve duplicate authoritative evidence identifiers before computing.",
                calculation.id
            )
        }
        // associateBy keeps the last entry for a repeated id, so with duplicates the calculation
        // sees only the later evidence item, and the issue above is what flags it.
        val evidence = context.evidence.associateBy { it.id }
        val result = calculate(calculation, context, evidence, issues, false)
        // Withhold the computed value when any issue was raised.
        val safeResult = if (issues.isEmpty()) result else result.copy(
            resultValue = null
        )
        return ExecutiveCalculationEvaluation(safeResult, issues)
    }

}
