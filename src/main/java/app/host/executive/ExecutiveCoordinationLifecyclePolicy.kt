package app.host.executive

import app.shared.domain.ExecutiveStatus

/**
 * INACTIVE is the only status in startableStatuses but not in readyStatuses; STARTING and
 * RECOVERING appear in neither set as ready, so an executive still starting or recovering is not
 * coordinated yet.
 */
object ExecutiveCoordinationLifecyclePolicy {
    // Statuses that count as ready for coordination. INACTIVE is excluded.
    val readyStatuses: Set<ExecutiveStatus> = setOf(
        ExecutiveStatus.OBSERVING,
        ExecutiveStatus.REASONING,
        ExecutiveStatus.PLANNING,
        ExecutiveStatus.AWAITING_APPROVAL,
        ExecutiveStatus.EXECUTING,
        ExecutiveStatus.VERIFYING,
        ExecutiveStatus.PUBLISHING,
        ExecutiveStatus.LEARNING,
    )

    // Statuses from which work may be started.
    val startableStatuses: Set<ExecutiveStatus> = setOf(
        ExecutiveStatus.INACTIVE,
        ExecutiveStatus.STARTING,
        ExecutiveStatus.RECOVERING,
    )
}
