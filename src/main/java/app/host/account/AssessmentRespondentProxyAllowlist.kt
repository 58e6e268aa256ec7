/*
 * Permits only exact matches with the three fixed respondent endpoints, with no query string or
 * fragment.
 */
package app.host.account

internal object AssessmentRespondentProxyAllowlist {
    private val paths = setOf(
        "/assessment-respondent/open",
        "/assessment-respondent/responses",
        "/assessment-respondent/complete",
    )

    fun allows(controlPlanePath: String): Boolean =
        controlPlanePath in paths &&
            !controlPlanePath.contains('?') &&
            !controlPlanePath.contains('#')
}
