/*
 * Holds a fixed list of tool names, each prefixed with "axiom.", exposed as the bounded tools.
 */
package app.host.executive

class AxiomOperatingContract {
    /**
     * Splitting one comma-joined string gives 15 names; no trimming is done.
     */
    val boundedTools: List<String> = (
        "axiom.platform.summary,axiom.architecture.components,axiom.component.brief," +
            "axiom.ci.health,axiom.quality.summary,axiom.release.readiness," +
            "axiom.runtime.topology,axiom.reliability.summary,axiom.performance.review," +
            "axiom.tech_debt.list,axiom.priority.recommend," +
            "axiom.soren.remediation_intake,axiom.orion.technology_intake," +
            "axiom.engineering.handoff,axiom.cto.brief"
        ).split(",")
}
