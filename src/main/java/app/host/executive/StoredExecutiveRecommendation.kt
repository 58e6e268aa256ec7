/*
 * Serializable record pairing raw output text with its decoded candidate recommendation (null when
 * none), that candidate's validation, authoritative contributions, decode notes and optional
 * decision preparation and assurance records.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveDecisionAssuranceRecordDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationContributionDto
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input; rawOutput, candidate and validation have
 * none, so each must be present.
 */
@Serializable
data class StoredExecutiveRecommendation(
    val contractVersion: String = "executive-recommendation-v2",
    val rawOutput: String,
    val candidate: ExecutiveRecommendationDto?,
    val validation: ExecutiveRecommendationValidationDto,
    val authoritativeContributions: List<RecommendationContributionDto> = emptyList(),
    val decodeNotes: List<String> = emptyList(),
    val decisionPreparation: ExecutiveDecisionPreparationDto? = null,
    val decisionAssurance: ExecutiveDecisionAssuranceRecordDto? = null,
)
