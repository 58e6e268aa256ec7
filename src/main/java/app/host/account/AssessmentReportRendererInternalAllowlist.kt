/*
 * Decides whether a method and path may pass through the report-renderer proxy. Only GET and POST
 * qualify, and the path must start with '/' and carry no query or fragment. The path is then split
 * on '/', each segment's characters are checked, and the result must match one of a fixed set of
 * tenant, assessment and report route shapes.
 */
package app.host.account

internal object AssessmentReportRendererInternalAllowlist {
    fun allows(method: AssessmentPortalProxyMethod, controlPlanePath: String): Boolean {
        if (method !in setOf(AssessmentPortalProxyMethod.GET, AssessmentPortalProxyMethod.POST)) return false
        if (!controlPlanePath.startsWith('/') || controlPlanePath.contains('?') || controlPlanePath.contains('#')) return false
        val segments = controlPlanePath.removePrefix("/").split('/')
        // Every segment must be 1..255 characters of letters, digits, '-', '_' or '.'
        if (segments.any { segment ->
                segment.length !in 1..255 ||
                    !segment.all { c -> c.isLetterOrDigit() || c == '-' || c == '_' || c == '.' }
            }
        ) return false
        // Positions 1 and 3 hold the tenant and assessment identifiers, so
        // "/tenants/t1/assessments/a1/report/render" splits into six segments.
        if (segments.size < 6 || segments[0] != "tenants" || segments[2] != "assessments" || segments[4] != "report") return false
        if (method == AssessmentPortalProxyMethod.POST &&
            segments.size == 6 &&
            segments[5] == "render"
        ) return true
        // A POST to "/tenants/t1/assessments/a1/report/render/r1/complete" has eight segments, the
        // seventh being a render identifier.
        if (method == AssessmentPortalProxyMethod.POST &&
            segments.size == 8 &&
            segments[5] == "render" &&
            segments[7] in setOf("generated-artifacts", "complete", "failed")
        ) return true
        if (method == AssessmentPortalProxyMethod.POST &&
            segments.size == 7 &&
            segments[6] == "finalization"
        ) return true
        // Segment five is not checked here, so
        // "/tenants/t1/assessments/a1/report/x/finalization/f1/failed" passes with nine segments.
        if (method == AssessmentPortalProxyMethod.POST &&
            segments.size == 9 &&
            segments[6] == "finalization" &&
            segments[8] in setOf("complete", "failed")
        ) return true
        if (method == AssessmentPortalProxyMethod.GET &&
            segments.size == 7 &&
            segments[6] == "preview-resolution"
        ) return true
        // A GET to "/tenants/t1/assessments/a1/report/released-resolution" passes with six
        // segments.
        return method == AssessmentPortalProxyMethod.GET &&
            segments.size == 6 &&
            segments[5] in setOf(
                "released-resolution",
                "released-input-snapshot",
            )
    }
}
