/*
 * Builds the model-facing text of the executive-recommendation-v2 response contract from claim
 * rules, calculation rules, JSON examples and enum value lists, appended after a caller-supplied
 * prompt. Each rule pairs its prompt sentence with an id and an issue code, but render prints only
 * the sentences, numbering claim rules and calculation rules as two separate lists. The
 * owner-per-domain text is taken from ExecutiveRecommendationValidator once, when claimRules is
 * first built. The enum lists are read again on every render call. The example constants are plain
 * JSON strings used both by render and by the examples list.
 */
package app.host.executive

import app.shared.contracts.http.RecommendationActionKind
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationKind

/**
 * Prompt text describing the Executive response contract that the validator enforces.
 *
 * The domain owner mapping and the lists of calculation kinds, action domains and action kinds
 * are generated from the contract enums, so they always match the values the host accepts.
 */
internal object ExecutiveResponseContractText {
    /**
     * Written by hand, unlike the enum lists in render, so a change to the allowed claim
     * classifications has to be made here too. RECOMMENDATION is left out on purpose, matching the
     * NO_RECOMMENDATION_CLAIMS rule.
     */
    private const val USABLE_CLASSIFICATIONS =
        "VERIFIED_FACT, USER_SUPPLIED_FACT, CALCULATED_RESULT, ASSUMPTION, ESTIMATE, HYPOTHESIS, UNKNOWN"

    /**
     * The order of this list sets the numbers the rules get in the prompt, starting at 1. The
     * CANONICAL_OWNER text interpolates OWNER_MAPPING when the list is built, so the owner mapping
     * is fixed for the lifetime of the object. Issue codes are not unique per rule:
     * NO_RECOMMENDATION_CLAIMS and LISTS_HOLD_ACCEPTED_CLAIM_IDS both carry
     * MISSING_RECOMMENDATION_CLAIM, so looking up a rule by issue code can yield more than one.
     */
    val claimRules = listOf(
        ExecutiveContractRule(
            id = "FACT_EXACT_EVIDENCE", issueCode = "UNSUPPORTED_FACT",
            text = "A VERIFIED_FACT or USER_SUPPLIED_FACT claim needs evidenceIds, each id listed once. " +
                "Every cited id must be a host input whose state is COMPLETE, and at least one cited item " +
                "must have the same classification and a statement identical to the claim text, character " +
                "for character. Copy the statement. If no statement matches, do not claim a fact: write an " +
                "UNKNOWN, ASSUMPTION, ESTIMATE or HYPOTHESIS claim instead."
        ),
        ExecutiveContractRule(
            id = "CALCULATED_RESULT_NEEDS_CALCULATION", issueCode = "CALCULATION_OMITTED_OR_UNAVAILABLE",
            text = "A CALCULATED_RESULT claim needs a calculationId naming one of your calculations. The host " +
                "recomputes it and replaces the claim text with its own result, so never type a computed " +
                "number as a fact."
        ),
        ExecutiveContractRule(
            id = "UNKNOWN_IS_A_HOLD", issueCode = "DECISION_CRITICAL_VALUE_UNKNOWN",
            text = "An UNKNOWN claim states a gap. decisionCritical is true unless you set it false. While a " +
                "gap the decision depends on is true, the host holds the answer. Set it false only for a gap " +
                "that cannot change the decision."
        ),
        ExecutiveContractRule(
            id = "INCOMPLETE_EVIDENCE_HOLDS", issueCode = "DECISION_CRITICAL_PROVENANCE_INCOMPLETE",
            text = "A decisionCritical claim that cites evidence that is not COMPLETE and valid (partial, " +
                "stale, missing, contradictory, out of scope or expired) holds the answer. Say what the " +
                "incomplete evidence does not show."
        ),
        ExecutiveContractRule(
            id = "NO_RECOMMENDATION_CLAIMS", issueCode = "MISSING_RECOMMENDATION_CLAIM",
            text = "Do not write claims classified RECOMMENDATION. The host discards them, so any id list " +
                "that refers to one is held. Put the recommendation only in the recommendation field."
        ),
        ExecutiveContractRule(
            id = "LISTS_HOLD_ACCEPTED_CLAIM_IDS", issueCode = "MISSING_RECOMMENDATION_CLAIM",
            text = "supportingClaimIds, assumptionClaimIds, alternativeClaimIds, decisionChangingClaimIds " +
                "and risks each hold plain claim id strings, never objects. Each id must belong to a claim " +
                "in your claims list that the host accepts. State every risk as an ASSUMPTION, ESTIMATE or " +
                "HYPOTHESIS claim and list its id."
        ),
        ExecutiveContractRule(
            id = "SUPPORT_MUST_BE_FACT", issueCode = "UNSUPPORTED_RECOMMENDATION_BASIS",
            text = "supportingClaimIds may list only accepted VERIFIED_FACT, USER_SUPPLIED_FACT or " +
                "CALCULATED_RESULT claims. Assumptions, estimates, hypotheses and unknowns belong in " +
                "assumptionClaimIds, alternativeClaimIds, risks or decisionChangingClaimIds."
        ),
        ExecutiveContractRule(
            id = "SUCCESS_METRIC_FACTS_ONLY", issueCode = "UNSUPPORTED_SUCCESS_REQUIREMENT",
            text = "successMetricClaimIds may list only accepted VERIFIED_FACT or CALCULATED_RESULT claims, " +
                "such as a measured baseline. A target or forecast is not a fact: describe it in the " +
                "recommendation text and leave the list empty."
        ),
        ExecutiveContractRule(
            id = "RECOMMENDATION_COMPLETE", issueCode = "RECOMMENDATION_INCOMPLETE",
            text = "An answer is a recommendation if it sets recommendation, action or nextAction, or asks " +
                "the Founder for a decision with kind REQUEST or RECONSIDER. A recommendation needs all of: " +
                "action, nextAction, at least one supportingClaimIds id, at least one alternativeClaimIds " +
                "id, at least one risks id, confidence as one whole number from 0 to 100, and at least one " +
                "decisionChangingClaimIds id. If you cannot supply all of them from the evidence, return " +
                "the hold answer with recommendation, action and nextAction set to null and the gaps stated " +
                "as UNKNOWN claims."
        ),
        ExecutiveContractRule(
            id = "FINANCE_CASH_EFFECT", issueCode = "CASH_EFFECT_OMITTED",
            text = "An action whose domain is FINANCE needs cashEffectCalculationId naming a calculation of " +
                "yours that the host computes without error. Without it, hold the financial recommendation."
        ),
        ExecutiveContractRule(
            id = "CANONICAL_OWNER", issueCode = "NON_CANONICAL_SPECIALIST_OWNER",
            text = "action.owner and nextAction.owner must be the canonical owner of the action's domain: " +
                "$OWNER_MAPPING."
        ),
        ExecutiveContractRule(
            id = "APPROVER", issueCode = "INVALID_OR_SELF_APPROVER",
            text = "approver is null, FOUNDER, or the canonical owner of the domain. A restricted or high " +
                "risk action needs restricted true and approver FOUNDER. An Executive never approves its " +
                "own action."
        ),
        ExecutiveContractRule(
            id = "CONFLICTS_NEED_TWO_SOURCES", issueCode = "UNTRACEABLE_CONFLICT",
            text = "List a conflict only when at least two host evidence items disagree: evidenceIds names " +
                "at least two real evidence ids and resolutionNeeded says what would resolve it."
        ),
        ExecutiveContractRule(
            id = "CONFLICTS_MUST_BE_LISTED", issueCode = "CONFLICT_OMITTED",
            text = "When the host inputs contain conflicting evidence about one subject, list it in " +
                "conflicts with both evidence ids. Never report a conflict as none."
        ),
        ExecutiveContractRule(
            id = "ACKNOWLEDGE_NEEDS_RECORD", issueCode = "DECISION_REFERENCE_REQUIRED",
            text = "A founderDecisionRequests item of kind ACKNOWLEDGE needs recordedDecisionId, the id of " +
                "an existing recorded decision from the host inputs."
        ),
        ExecutiveContractRule(
            id = "NO_RE_REQUEST", issueCode = "RECORDED_DECISION_RE_REQUESTED",
            text = "Do not ask the Founder to decide again what an active recorded decision already settles. " +
                "Use RECONSIDER only with conflictEvidenceIds naming current evidence that conflicts with it."
        )
    )

    /**
     * This is a getter, not a stored value, so claimRules can read it during initialisation even
     * though it is declared later. A stored val here would still be null when claimRules is built,
     * and the prompt would show "null". Entries are joined in enum declaration order as "DOMAIN
     * owner" pairs separated by ", ", with the owner from
     * ExecutiveRecommendationValidator.canonicalDomainOwner.
     */
    private val OWNER_MAPPING: String
        get() = RecommendationAuthorityDomain.entries.joinToString(", ") {
            "${it.name} ${ExecutiveRecommendationValidator.canonicalDomainOwner(it)}"
        }

    /**
     * Worked numbers for these rules: RUNWAY_MONTHS with cash 120000, direct_costs 20000, opex
     * 30000 and revenue 40000 gives a burn of 10000, so cash/10000 = 12 months. For
     * CALC_STATED_RESULT, 2/3*100 is 66.666…, and rounding half up once at scale 2 gives "66.67".
     * Rounding each step along the way could give a different figure, which the host would reject.
     */
    val calculationRules = listOf(
        ExecutiveContractRule(
            id = "CALC_INPUTS_FROM_EVIDENCE", issueCode = "UNSUPPORTED_CALCULATION_INPUT",
            text = "Every input copies name, value, unit and currency from one host evidence item whose " +
                "state is COMPLETE and whose classification is VERIFIED_FACT or USER_SUPPLIED_FACT, and " +
                "cites that item's id in evidenceId. The value must equal the evidence value exactly. An " +
                "unknown input is never zero: leave the calculation out and state an UNKNOWN claim. Names " +
                "start with a letter and use only letters, digits and underscores, at most 32 characters."
        ),
        ExecutiveContractRule(
            id = "CALC_FORMULA_AND_UNITS", issueCode = "INVALID_FORMULA",
            text = "formula uses only your input names, the plain numbers 0, 1 and 100 (digits with an " +
                "optional decimal part, no sign and no exponent), addition, subtraction, " +
                "multiplication, division and parentheses, and every input appears in it. Only like units " +
                "add or subtract. The units of the formula must equal your resultUnit, which is one of " +
                "money, money/month, count, months, %, ratio or rate. A percentage and a ratio are " +
                "different units and the number 100 converts between them: part/whole is a ratio, " +
                "part/whole*100 is a percentage and is written with resultUnit %, and a percentage divided " +
                "by 100 is a ratio. A count times a percentage needs that division, so customers*churn/100 " +
                "is a count. Take a percentage away from 100, not from 1."
        ),
        ExecutiveContractRule(
            id = "CALC_RESULT_CURRENCY", issueCode = "RESULT_CURRENCY_MISSING",
            text = "Set resultCurrency to a three letter code whenever any input has a currency, except " +
                "when resultUnit is %, ratio or months and all inputs share one currency. money and " +
                "money/month results always need resultCurrency."
        ),
        ExecutiveContractRule(
            id = "CALC_STATED_RESULT", issueCode = "CALCULATION_RESULT_MISMATCH",
            text = "statedResult is text holding your own result, for example \"25.00\". The host " +
                "recomputes with exact arithmetic, rounds half up once at the end to scale decimal places " +
                "(0 to 12, default 2) and rejects a different value. Omitting statedResult holds the answer."
        ),
        ExecutiveContractRule(
            id = "CALC_CANONICAL_KINDS", issueCode = "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
            text = "Four kinds fix their inputs and formula exactly. GROSS_MARGIN_PERCENT: revenue and " +
                "direct_costs, (revenue-direct_costs)/revenue*100. NET_MONTHLY_BURN: revenue, " +
                "direct_costs and opex, direct_costs+opex-revenue. RUNWAY_MONTHS: cash, revenue, " +
                "direct_costs and opex, cash/(direct_costs+opex-revenue). SCENARIO_RUNWAY_MONTHS: those " +
                "four plus multiplier, cash/((direct_costs+opex)*multiplier-revenue). For these kinds each " +
                "evidence item's subject must equal the input name and no input may be negative. A months " +
                "result is valid only for the two runway kinds. INPUT_SUBTOTAL formulas may only add. " +
                "DIFFERENCE, PRODUCT, RATIO and PERCENTAGE use your own formula and input names."
        ),
        ExecutiveContractRule(
            id = "CALC_CURRENCY_CONVERSION", issueCode = "UNVERIFIED_OR_STALE_FX",
            text = "Amounts in different currencies combine only through fxRates. Each item " +
                "(fromCurrency, toCurrency, rate, evidenceId) needs a COMPLETE VERIFIED_FACT evidence " +
                "item whose subject is FX:FROM:TO, whose value equals the rate, whose unit is rate, whose " +
                "currency is the target currency and which is less than 24 hours old. Otherwise keep " +
                "currencies separate."
        )
    )

    /**
     * Builds a new list on every access, with the claim rules first and then the calculation
     * rules. An index into this list is therefore not the number render prints, because render
     * restarts numbering at 1 for the calculation rules.
     */
    val rules: List<ExecutiveContractRule>
        get() = claimRules + calculationRules

    /**
     * The result is the caller's prompt unchanged, followed by the delivery contract, the key
     * shape and examples, the value types and enum lists, both numbered rule lists, and finally
     * the full example. Every section ends in '\n', and blank lines separate the major sections.
     */
    fun render(prompt: String): String = buildString {
        appendLine(prompt)
        appendLine("Delivery contract, enforced outside the model:")
        // These lines state the output framing, a single bare JSON object, before any schema
        // detail, so that the framing applies to everything that follows.
        appendLine(
            "Return exactly one JSON object for executive-recommendation-v2: no Markdown, no code fence " +
                "and no text before or after it. Prose cannot be approved."
        )
        appendLine(
            "This machine contract supersedes older Markdown formatting instructions, not Executive " +
                "authority or safety boundaries."
        )
        appendLine("Never invent evidence identifiers, sources, values, owners, approval or certification.")
        appendLine("Missing evidence or capability is a valid hold, not permission to manufacture a recommendation.")
        appendLine()
        // Sets the convention the examples follow: null for an absent single value and [] for an
        // empty list, never an omitted key.
        appendLine(
            "Shape. Use exactly these keys. A missing required key, an extra key or a value of the wrong " +
                "type makes the whole answer unreadable. Use null for an absent single value and [] for an " +
                "empty list."
        )
        // The hold example comes first, so the fallback shape is shown before any rule that would
        // lead to a hold.
        appendLine("Hold answer, for when evidence is missing: $HOLD_EXAMPLE")
        appendLine("claim: $FACT_CLAIM_EXAMPLE")
        appendLine("claim for a computed value: $CALCULATED_CLAIM_EXAMPLE")
        appendLine("calculation: $CALCULATION_EXAMPLE")
        appendLine("conflict: $CONFLICT_EXAMPLE")
        appendLine("action and nextAction: $ACTION_EXAMPLE")
        appendLine("founderDecisionRequests item: $FOUNDER_REQUEST_EXAMPLE")
        // The examples use upper-case tokens such as EVIDENCE_ID_1 and
        // EXACT_STATEMENT_OF_EVIDENCE_ID_1. This line marks them as not being evidence, because
        // the fact rule otherwise asks for statements to be copied exactly.
        appendLine(
            "Words in capitals inside the examples are placeholders, not evidence. Never copy them into an answer."
        )
        appendLine()
        // The confidence wording here (whole number 0 to 100, so 60 and not 0.6) repeats the
        // confidence requirement in RECOMMENDATION_COMPLETE. Change the two together.
        appendLine(
            "Value types. recommendation is null or one string. confidence is null or one whole number " +
                "from 0 to 100, so write 60 and never 0.6 or words. action and nextAction are objects or " +
                "null, never text. calculationId and every id list hold id strings. contributions is " +
                "always [] because the host attaches the specialist roster. Numbers inside calculations " +
                "are written as text, for example \"12.50\"."
        )
        appendLine("Claim classifications: $USABLE_CLASSIFICATIONS. Do not use RECOMMENDATION.")
        // Each list is the enum's entries in declaration order. Adding, renaming or reordering an
        // entry in the shared contracts changes the prompt with no edit here.
        appendLine("Calculation kind: ${RecommendationCalculationKind.entries.joinToString(", ") { it.name }}.")
        appendLine("Action domains: ${RecommendationAuthorityDomain.entries.joinToString(", ") { it.name }}.")
        appendLine("Action kinds: ${RecommendationActionKind.entries.joinToString(", ") { it.name }}.")
        appendLine()
        appendLine("Rules the host enforces after you answer. Breaking one holds or rejects the whole answer:")
        // Only rule.text is printed. The id and issueCode never reach the model. Numbering is
        // index + 1, so the first claim rule is "1.".
        claimRules.forEachIndexed { index, rule -> appendLine("${index + 1}. ${rule.text}") }
        appendLine()
        appendLine("Calculations. The host recomputes every calculation and never trusts yours:")
        // Numbering starts again at 1 here, so "3." can refer to either a claim rule or a
        // calculation rule depending on the section.
        calculationRules.forEachIndexed { index, rule -> appendLine("${index + 1}. ${rule.text}") }
        appendLine()
        // The full example is placed after all rules so it follows the stated requirements. It
        // sets every field that RECOMMENDATION_COMPLETE lists.
        appendLine("Full recommendation, for when the evidence supports every field: $FULL_EXAMPLE")
        appendLine("Risks and alternatives must refer to classified claim identifiers, not unsupported free text assertions.")
    }

    /**
     * A hold has recommendation, action, nextAction and confidence set to null and every id list
     * empty. The one UNKNOWN claim has decisionCritical true, so under UNKNOWN_IS_A_HOLD it keeps
     * the answer held.
     */
    const val HOLD_EXAMPLE =
        """{"contractVersion":"executive-recommendation-v2","claims":[{"id":"gap1","classification":"UNKNOWN","text":"EXPLICIT_GAP_IN_THE_EVIDENCE","evidenceIds":[],"calculationId":null,"decisionCritical":true}],"calculations":[],"conflicts":[],"recommendation":null,"action":null,"supportingClaimIds":[],"assumptionClaimIds":[],"alternativeClaimIds":[],"cashEffectCalculationId":null,"risks":[],"confidence":null,"nextAction":null,"decisionChangingClaimIds":[],"successMetricClaimIds":[],"founderDecisionRequests":[],"contributions":[]}"""
    /**
     * The evidenceIds hold one id with no repeats, and the text placeholder marks where the exact
     * statement of that evidence item must be copied.
     */
    const val FACT_CLAIM_EXAMPLE =
        """{"id":"fact1","classification":"VERIFIED_FACT","text":"EXACT_STATEMENT_OF_EVIDENCE_ID_1","evidenceIds":["EVIDENCE_ID_1"],"calculationId":null,"decisionCritical":true}"""
    /**
     * calculationId "calc1" matches the id in CALCULATION_EXAMPLE, linking the two examples. The
     * text is only a label, since the host replaces it with its recomputed result.
     */
    const val CALCULATED_CLAIM_EXAMPLE =
        """{"id":"calcclaim1","classification":"CALCULATED_RESULT","text":"SHORT_LABEL_THE_HOST_REPLACES","evidenceIds":[],"calculationId":"calc1","decisionCritical":true}"""
    /**
     * The stated result follows from the inputs: 10/40 = 0.25, times 100 = 25, at scale 2 is
     * "25.00". resultUnit is % because the formula multiplies a ratio by 100. Both inputs are
     * counts with no currency, so resultCurrency stays null and fxRates is empty.
     */
    const val CALCULATION_EXAMPLE =
        """{"id":"calc1","kind":"PERCENTAGE","inputs":[{"name":"part","value":"10","unit":"count","currency":null,"evidenceId":"EVIDENCE_ID_1"},{"name":"whole","value":"40","unit":"count","currency":null,"evidenceId":"EVIDENCE_ID_2"}],"formula":"part/whole*100","statedResult":"25.00","resultUnit":"%","resultCurrency":null,"scale":2,"fxRates":[]}"""
    /**
     * Names two evidence ids, the minimum CONFLICTS_NEED_TWO_SOURCES allows. sourcePositions is
     * keyed by the same ids, one position per source.
     */
    const val CONFLICT_EXAMPLE =
        """{"subject":"EVIDENCE_SUBJECT","evidenceIds":["EVIDENCE_ID_1","EVIDENCE_ID_2"],"resolutionNeeded":"WHAT_WOULD_RESOLVE_THE_DISAGREEMENT","sourcePositions":{"EVIDENCE_ID_1":"WHAT_IT_SAYS","EVIDENCE_ID_2":"WHAT_IT_SAYS"}}"""
    /**
     * The domain is COMPANY, not FINANCE, so no cashEffectCalculationId is needed. restricted is
     * false, so the approver can stay null.
     */
    const val ACTION_EXAMPLE =
        """{"owner":"colter","domain":"COMPANY","kind":"COLLECT_EVIDENCE","approver":null,"restricted":false,"delegatedAuthorityEvidenceId":null}"""
    /**
     * The kind is REQUEST, so recordedDecisionId may be null and conflictEvidenceIds empty.
     * ACKNOWLEDGE would need a recorded decision id, and RECONSIDER would need conflicting
     * evidence ids.
     */
    const val FOUNDER_REQUEST_EXAMPLE =
        """{"subject":"DECISION_SUBJECT","recordedDecisionId":null,"kind":"REQUEST","conflictEvidenceIds":[]}"""
    /**
     * Each list meets its rule. supportingClaimIds and successMetricClaimIds use the VERIFIED_FACT
     * claim fact1. Alternatives, risks and decision-changing ids point to HYPOTHESIS, ESTIMATE and
     * ASSUMPTION claims. confidence is the whole number 60. Both actions share one owner in domain
     * COMPANY. No calculation is used, so calculations and cashEffectCalculationId are empty.
     */
    const val FULL_EXAMPLE =
        """{"contractVersion":"executive-recommendation-v2","claims":[{"id":"fact1","classification":"VERIFIED_FACT","text":"EXACT_STATEMENT_OF_EVIDENCE_ID_1","evidenceIds":["EVIDENCE_ID_1"],"calculationId":null,"decisionCritical":true},{"id":"alt1","classification":"HYPOTHESIS","text":"THE_ALTERNATIVE_OPTION","evidenceIds":[],"calculationId":null,"decisionCritical":false},{"id":"risk1","classification":"ESTIMATE","text":"THE_RISK_AND_HOW_LARGE_IT_MAY_BE","evidenceIds":[],"calculationId":null,"decisionCritical":false},{"id":"change1","classification":"ASSUMPTION","text":"THE_CONDITION_THAT_WOULD_CHANGE_THE_DECISION","evidenceIds":[],"calculationId":null,"decisionCritical":false}],"calculations":[],"conflicts":[],"recommendation":"ONE_SENTENCE_RECOMMENDATION","action":{"owner":"colter","domain":"COMPANY","kind":"COMPARE_OPTIONS","approver":null,"restricted":false,"delegatedAuthorityEvidenceId":null},"supportingClaimIds":["fact1"],"assumptionClaimIds":["change1"],"alternativeClaimIds":["alt1"],"cashEffectCalculationId":null,"risks":["risk1"],"confidence":60,"nextAction":{"owner":"colter","domain":"COMPANY","kind":"REVIEW_EVIDENCE","approver":null,"restricted":false,"delegatedAuthorityEvidenceId":null},"decisionChangingClaimIds":["change1"],"successMetricClaimIds":["fact1"],"founderDecisionRequests":[],"contributions":[]}"""

    /**
     * Pairs a short label with each example constant, in the same order render prints them, with
     * the full recommendation last. The constants are compile-time values, so declaring this list
     * after them has no initialisation-order effect.
     */
    val examples: List<Pair<String, String>> = listOf(
        "hold" to HOLD_EXAMPLE,
        "fact claim" to FACT_CLAIM_EXAMPLE,
        "calculated claim" to CALCULATED_CLAIM_EXAMPLE,
        "calculation" to CALCULATION_EXAMPLE,
        "conflict" to CONFLICT_EXAMPLE,
        "action" to ACTION_EXAMPLE,
        "founder request" to FOUNDER_REQUEST_EXAMPLE,
        "full recommendation" to FULL_EXAMPLE
    )
}
