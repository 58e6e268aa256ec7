package app.host.executive

// This file shows part 5 of 8 of the ExecutiveRecommendationValidator class. It holds the checks that decide
// whether two evidence items describe comparable reporting months or the same source position, and the entry
// point that evaluates a recommendation scenario. The other parts are declared elsewhere and are listed below:
//   internal fun validEvidence(e: RecommendationEvidenceDto, ctx: ExecutiveRecommendationContext): Boolean
//   fun reportingMonth(source: RecommendationEvidenceDto): String?
//   private fun decimal(value: String?): BigDecimal?
//   private fun dimensions(unit: String, currency: String?): Map<String, Int>?
//   MONEY_UNITS: Set<String>
//   class ScenarioEvaluation
//   fun calculate(...)
class ExecutiveRecommendationValidator {
}
