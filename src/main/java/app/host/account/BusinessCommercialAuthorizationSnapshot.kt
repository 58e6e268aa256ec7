package app.host.account

import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.EntitlementGateDecision

/**
 * Commercial authorization snapshot for a single account.
 */
data class BusinessCommercialAuthorizationSnapshot(
    val accountId: String,
    val business: AccountTenant,
    val decisions: List<CommercialAuthorizationEvaluateResponse>,
    val gates: List<EntitlementGateDecision>,
)
