package app.host.executive

import app.shared.contracts.http.ExecutiveDecisionAssuranceRecordDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto

/** Review object pairing the shared validation DTO with its assurance record. */
data class ExecutiveDecisionReview(
  val validation: ExecutiveRecommendationValidationDto,
  val assurance: ExecutiveDecisionAssuranceRecordDto,
)
