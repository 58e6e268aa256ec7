package app.host.executive

import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationValidationIssueDto
import app.shared.contracts.http.RecommendationValidationOutcome
import java.math.BigDecimal
import kotlin.time.Duration.Companion.hours

object ExecutiveRecommendationValidator {
    /**
     * An input name starts with a lowercase letter and is followed by up to 63 lowercase letters,
     * digits or underscores, so names are 1 to 64 characters long.
     */
    private val INPUT_NAME = Regex("""[a-z][a-z0-9_]{0,63}""")

    private val MONTHLY_MONEY_UNITS = setOf("money/month", "currency/month")

    private val BALANCE_MONEY_UNITS = setOf("money", "currency")

    private val MONEY_UNITS = MONTHLY_MONEY_UNITS + BALANCE_MONEY_UNITS

    private val FACT_INPUT_CLASSES = setOf(
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationClaimClassification.UNKNOWN,
    )

    /**
     * Scenario calculations may also cite hypotheses. Plain calculations accept only verified
     * facts or unknowns.
     */
    private val SCENARIO_INPUT_CLASSES = FACT_INPUT_CLASSES +
        RecommendationClaimClassification.HYPOTHESIS

    // Checks one calculation against its cited evidence and recomputes its result deterministically.
    private fun calculate(
        c: RecommendationCalculationDto,
        ctx: ExecutiveRecommendationContext,
        evidence: Map<String, RecommendationEvidenceDto>,
        issues: MutableList<RecommendationValidationIssueDto>,
        compareStatedResult: Boolean,
        scenario: Boolean,
    ): RecommendationCalculationResultDto {
        // Once any check fails, this stays true. The formula is then not evaluated and no result
        // text is returned, but later checks still run so every issue is reported.
        var failed = false

        // Records an issue and withholds the computed result.
        fun fail(code: String, outcome: RecommendationValidationOutcome, action: String) {
            failed = true
            issues += RecommendationValidationIssueDto("calculations.${c.id}", code, outcome, action)
        }

        val amounts = linkedMapOf<String, MutableList<RecommendationCalculationInputDto>>()
        val values = linkedMapOf<String, Quantity>()
        val inputValues = linkedMapOf<String, BigDecimal>()
        val converted = linkedMapOf<String, String>()
        val fxRefs = mutableListOf<String>()
        val financialReportingMonths = linkedSetOf<String>()
        // All whitespace is removed before the comparison, so "revenue - direct_costs" matches the
        // canonical "revenue-direct_costs".
        val normalFormula = Regex("\\s+").replace(c.formula, "")

        val requiredFormula = when (c.kind) {
            RecommendationCalculationKind.GROSS_MARGIN_PERCENT -> "(revenue-direct_costs)/revenue*100"
            RecommendationCalculationKind.NET_MONTHLY_BURN -> "direct_costs+opex-revenue"
            RecommendationCalculationKind.RUNWAY_MONTHS -> "cash/(direct_costs+opex-revenue)"
            RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS -> "cash/((direct_costs+opex)*multiplier-revenue)"
            else -> null
        }

        val requiredInputs = when (c.kind) {
            RecommendationCalculationKind.GROSS_MARGIN_PERCENT -> setOf("revenue", "direct_costs")
            RecommendationCalculationKind.NET_MONTHLY_BURN -> setOf("revenue", "direct_costs", "opex")
            RecommendationCalculationKind.RUNWAY_MONTHS -> setOf("cash", "revenue", "direct_costs", "opex")
            RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS ->
                setOf("cash", "revenue", "direct_costs", "opex", "multiplier")
            else -> null
        }

        val financialUnitsValid = when (c.kind) {
            RecommendationCalculationKind.GROSS_MARGIN_PERCENT -> c.inputs.all { it.unit in MONEY_UNITS }

            RecommendationCalculationKind.NET_MONTHLY_BURN ->
                c.resultUnit in MONTHLY_MONEY_UNITS && c.inputs.all { it.unit in MONTHLY_MONEY_UNITS }

            RecommendationCalculationKind.RUNWAY_MONTHS,
            RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS ->
                c.resultUnit == "months" && c.inputs.all {
                    when (it.name) {
                        "cash" -> it.unit in BALANCE_MONEY_UNITS
                        "multiplier" -> it.unit in setOf("ratio", "rate")
                        else -> it.unit in MONTHLY_MONEY_UNITS
                    }
                }

            else -> true
        }

        // The input names are compared as a set. One input too many or too few fails just as a
        // wrong formula does.
        if (
            requiredInputs != null && c.inputs.map { it.name }.toSet() != requiredInputs ||
            requiredFormula != null && normalFormula != requiredFormula ||
            !financialUnitsValid ||
            c.resultUnit == "months" && c.kind !in setOf(
                RecommendationCalculationKind.RUNWAY_MONTHS,
                RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
            ) ||
            c.kind == RecommendationCalculationKind.INPUT_SUBTOTAL && normalFormula.any { it in "-*/" }
        ) {
            fail(
                "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
                RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                "Use complete canonical inputs and formulas. Gross margin requires monetary inputs; monthly burn requires monthly flows; runway requires cash, monthly flows and a months result.",
            )
        }

        // The scale must be between 0 and 12. Both input names and evidence ids must be unique, so
        // one evidence item cannot back two inputs.
        if (
            c.inputs.isEmpty() || c.inputs.size > 32 || c.scale !in 0..12 || c.formula.length > 1024 ||
            c.inputs.map { it.name }.distinct().size != c.inputs.size ||
            c.inputs.map { it.evidenceId }.distinct().size != c.inputs.size
        ) {
            fail(
                "INVALID_CALCULATION_CONTRACT",
                RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                "Use bounded, uniquely named and source-bound inputs, a supported formula and an explicit result unit.",
            )
        }

        val currencies = c.inputs.mapNotNull { it.currency }.toSet()

        // At most 32 inputs are processed. This bounds the work even when the size check above has
        // already failed.
        c.inputs.take(32).forEach { input ->
            val value = decimal(input.value)
            val source = evidence[input.evidenceId]

            // A missing or unparseable value is reported as missing evidence and is never treated
            // as zero.
            if (value == null || source?.value == null) {
                fail(
                    "UNKNOWN_CALCULATION_INPUT",
                    RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                    "Supply the missing ${input.name} input; a missing value is not zero.",
                )
                return@forEach
            }

            // Values are compared with compareTo, so "1.0" and "1.00" count as the same value.
            if (
                !validEvidence(source, ctx) ||
                source.classification !in (if (scenario) SCENARIO_INPUT_CLASSES else FACT_INPUT_CLASSES) ||
                decimal(source.value)?.compareTo(value) != 0 ||
                source.currency != input.currency ||
                source.unit != input.unit ||
                !INPUT_NAME.matches(input.name) ||
                input.currency != null && input.unit !in MONEY_UNITS ||
                requiredInputs != null && source.subject != input.name
            ) {
                fail(
                    "UNSUPPORTED_CALCULATION_INPUT",
                    RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS,
                    "Bind every numeric input, unit, currency and financial field to its exact retrieved evidence.",
                )
                return@forEach
            }

            // For canonical financial kinds, the evidence subject must equal the input name, and
            // the source lineage is checked when it is present.
            if (requiredInputs != null) {
                source.sourceLineage?.let { lineage ->
                    if (lineage.contractVersion != "executive-source-lineage-v1") {
                        fail(
                            "UNSUPPORTED_FINANCIAL_SOURCE_LINEAGE",
                            RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                            "Refresh the financial source metadata using its supported contract before interpreting reporting periods.",
                        )
                    } else if (input.name in setOf("revenue", "direct_costs", "opex")) {
                        // Reporting months are collected only for revenue, direct_costs and opex,
                        // because cash is a balance and not a monthly flow.
                        reportingMonth(source)?.let(financialReportingMonths::add)
                    }
                }
            }

            if (
                requiredInputs != null && (
                    input.name == "cash" && value < BigDecimal.ZERO ||
                        input.name in setOf("direct_costs", "opex", "multiplier") && value < BigDecimal.ZERO ||
                        input.name == "revenue" &&
                        c.kind == RecommendationCalculationKind.GROSS_MARGIN_PERCENT &&
                        value <= BigDecimal.ZERO
                    )
            ) {
                fail(
                    "INVALID_FINANCIAL_INPUT_DOMAIN",
                    RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                    "Use canonical outflow magnitudes and a meaningful nonnegative cash balance; revenue must be positive for gross margin.",
                )
            }

            // Inputs are grouped by their original currency, so the result can report the
            // unconverted amounts.
            input.currency?.let { amounts.getOrPut(it) { mutableListOf() } += input }

            if (
                input.currency?.let { !validCurrency(it) } == true ||
                input.unit in MONEY_UNITS && input.currency == null
            ) {
                fail(
                    "UNKNOWN_INPUT_CURRENCY",
                    RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT,
                    "Record the actual source currency before calculating a total.",
                )
            }

            var adjusted: BigDecimal = value

            // Foreign amounts are converted only with one current, verified FX rate bound to its evidence.
            if (
                input.unit in MONEY_UNITS && c.resultCurrency != null &&
                input.currency != null && input.currency != c.resultCurrency
            ) {
                // singleOrNull requires exactly one matching rate. With zero matches or
                // duplicates, rate is null and the conversion fails.
                val rate = c.fxRates.singleOrNull {
                    it.fromCurrency == input.currency && it.toCurrency == c.resultCurrency
                }
                val fx = rate?.evidenceId?.let(evidence::get)
                val factor = decimal(rate?.rate)

                // The FX evidence must be a verified fact, no more than 24 hours old against
                // ctx.now, and its value, subject, unit and currency must all match the stated
                // rate.
                if (
                    rate != null && fx != null && factor != null && factor > BigDecimal.ZERO &&
                    validEvidence(fx, ctx) &&
                    fx.classification == RecommendationClaimClassification.VERIFIED_FACT &&
                    fx.subject == "FX:${rate.fromCurrency}:${rate.toCurrency}" &&
                    decimal(fx.value)?.compareTo(factor) == 0 &&
                    fx.unit == "rate" &&
                    fx.currency == rate.toCurrency &&
                    ctx.now - fx.sourceTimestamp <= 24.hours
                ) {
                    // For example, 100 at a rate of 0.9 becomes 90.0 in the result currency.
                    adjusted = value.multiply(factor)
                    converted[input.name] = adjusted.toPlainString()
                    fxRefs += fx.id
                } else {
                    fail(
                        "UNVERIFIED_OR_STALE_FX",
                        RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT,
                        "Supply a current verified FX rate, source and timestamp, or keep each currency separate.",
                    )
                }
            }

            // When a result currency is set, dimensions are taken in that currency, because
            // converted amounts are now expressed in it.
            val unit = dimensions(input.unit, c.resultCurrency ?: input.currency)

            if (unit == null) {
                fail(
                    "UNKNOWN_CALCULATION_UNIT",
                    RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                    "Supply a supported explicit unit; unlike quantities cannot be added or relabelled.",
                )
                return@forEach
            }

            values[input.name] = Quantity.of(adjusted, unit)
            inputValues[input.name] = adjusted
        }

        // All monthly flows must come from one reporting month. Two different months cannot be
        // combined.
        if (financialReportingMonths.size > 1) {
            fail(
                "CONFLICTING_FINANCIAL_REPORTING_PERIODS",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                "Resolve the explicitly different reporting months before combining these financial fields; do not relabel the sources.",
            )
        }

        if (
            c.kind in setOf(
                RecommendationCalculationKind.RUNWAY_MONTHS,
                RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
            )
        ) {
            // The burn is checked on the converted values before evaluation. For example, direct
            // 40, opex 30, multiplier 1.2 and revenue 90 give 84 - 90 = -6, which holds the
            // calculation instead of producing a negative or infinite runway.
            val sourceValues = inputValues
            val revenue = sourceValues["revenue"]
            val direct = sourceValues["direct_costs"]
            val opex = sourceValues["opex"]
            val multiplier = if (c.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS) {
                sourceValues["multiplier"]
            } else {
                // A plain runway uses a multiplier of 1, so the same burn expression serves both
                // kinds.
                BigDecimal.ONE
            }

            if (
                revenue != null && direct != null && opex != null && multiplier != null &&
                direct.add(opex).multiply(multiplier).subtract(revenue) <= BigDecimal.ZERO
            ) {
                fail(
                    "NON_POSITIVE_RUNWAY_BURN",
                    RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                    "Cash generation or zero burn does not produce a finite cash-runway calculation.",
                )
            }
        }

        // A valid result currency is required whenever currency amounts are used. The only
        // exception is a %, ratio or months result whose inputs share a single currency.
        if (
            currencies.isNotEmpty() &&
            c.resultCurrency?.let(::validCurrency) != true &&
            (c.resultUnit !in setOf("%", "ratio", "months") || currencies.size > 1)
        ) {
            fail(
                "RESULT_CURRENCY_MISSING",
                RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT,
                "Declare the target currency explicitly and preserve the original amounts.",
            )
        }

        var result: BigDecimal? = null
        var resultText: String? = null

        // The formula is evaluated only when every earlier check passed.
        if (!failed) {
            try {
                val quantity = Formula(
                    c.formula,
                    values,
                    c.kind == RecommendationCalculationKind.INPUT_SUBTOTAL,
                ).evaluate()

                // If the dimensions do not match, require throws IllegalArgumentException. It is
                // caught below and reported as INVALID_FORMULA.
                require(quantity.dimensions == dimensions(c.resultUnit, c.resultCurrency))

                val rounded = quantity.roundTo(c.scale)
                result = rounded

                val fixedText = rounded.toPlainString()
                // The full-scale text is tried first. If it does not parse back within bounds, the
                // form with trailing zeros stripped is tried instead.
                resultText = fixedText.takeIf { decimal(it) != null }
                    ?: rounded.stripTrailingZeros().toPlainString().takeIf { decimal(it) != null }

                if (resultText == null) {
                    fail(
                        "CALCULATION_RESULT_OUT_OF_BOUNDS",
                        RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                        "Preserve inputs and requested precision; this exact result cannot be represented within the supported numeric bounds.",
                    )
                }
            } catch (e: IllegalArgumentException) {
                fail(
                    "INVALID_FORMULA",
                    RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                    "Supply a supported, dimensionally valid arithmetic formula over the preserved inputs.",
                )
            } catch (e: ArithmeticException) {
                fail(
                    "UNDEFINED_CALCULATION",
                    RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                    "Resolve zero divisors or invalid arithmetic before delivering the result.",
                )
            }
        }

        // When comparison is requested, a missing stated result is always an issue. A mismatch is
        // checked only when a result was computed without failure.
        if (compareStatedResult && c.statedResult == null) {
            fail(
                "CALCULATION_RESULT_OMITTED",
                RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
                "Supply the stated result so it can be compared with the deterministic calculation.",
            )
        } else if (compareStatedResult && result != null && !failed) {
            if (decimal(c.statedResult)?.compareTo(result) != 0) {
                fail(
                    "CALCULATION_RESULT_MISMATCH",
                    RecommendationValidationOutcome.HOLD_INVALID_CALCULATION,
                    "Correct the stated result using the deterministic calculation; retain the failed version.",
                )
            }
        }

        return RecommendationCalculationResultDto(
            c.id,
            c.inputs,
            c.formula,
            if (failed) null else resultText,
            c.statedResult,
            c.resultUnit,
            c.resultCurrency.takeIf {
                c.resultUnit in setOf("money", "currency", "money/month", "currency/month")
            },
            amounts,
            converted,
            fxRefs.distinct(),
            c.kind,
            c.resultCurrency.takeIf { converted.isNotEmpty() },
        )
    }
}
