package app.host.executive

import app.shared.domain.WorkItemId
import app.shared.domain.WorkItemStatus

/**
 * Thrown when a work item may not move from [from] to [to]. Carries both states.
 */
class IllegalWorkItemTransition(
    val workItemId: WorkItemId,
    val from: WorkItemStatus?,
    val to: WorkItemStatus,
    override val message: String,
) : RuntimeException(message)
