/*
 * Bundles a mission, prompt, worker run id and proposal-persisting callback.
 */
package app.host.executive

import app.shared.domain.Id

data class DeliveryProposalContract(
    val missionId: String,
    val prompt: String,
    val persistValidatedProposal: (String) -> Unit,
    val workerRunId: Id,
)
