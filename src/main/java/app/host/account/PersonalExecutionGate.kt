/*
 * Decides whether a model run on a provider may start, and throws PersonalExecutionDeniedException
 * with a code and HTTP-style status when it may not. The account status is read first, and any
 * account that is not signed in is refused. Providers accepted by isPersonalLocalProvider skip the
 * plan check. Other providers need the cloud-execution evaluation to succeed, to validate against
 * the signed-in account id, and to report allowed.
 */
package app.host.account

import app.shared.contracts.http.PersonalCapabilityContract
import app.shared.contracts.http.PersonalCapabilityResponse
import app.shared.contracts.http.ProviderDto
import app.shared.domain.ColterCapability

internal class PersonalExecutionGate(
    private val accountStatus: suspend () -> AccountAuthStatus,
    private val evaluate: suspend (ColterCapability) -> AccountAuthControlPlaneResult<PersonalCapabilityResponse>,
) {
    suspend fun requireExecution(provider: ProviderDto) {
        val account = accountStatus()
        if (account !is AccountAuthStatus.SignedIn) {
            // Only SignedOut with reason SECURE_STORAGE_UNAVAILABLE gives 503. Any other status
            // that is not signed in gives ACCOUNT_REQUIRED with 401.
            val locked = account is AccountAuthStatus.SignedOut &&
                account.reasonCode == "SECURE_STORAGE_UNAVAILABLE"
            throw PersonalExecutionDeniedException(
                code = if (locked) "SECURE_STORAGE_UNAVAILABLE" else "ACCOUNT_REQUIRED",
                status = if (locked) 503 else 401,
                message = if (locked) {
                    "Secure credential storage is unavailable. No model execution was started."
                } else {
                    "Sign in or create a Colter account before using the application."
                },
            )
        }
        // Local providers return here, so they never cause an evaluate call.
        if (isPersonalLocalProvider(provider)) return
        when (val decision = evaluate(ColterCapability.CLOUD_MODEL_EXECUTION)) {
            is AccountAuthControlPlaneResult.Failure -> throw PersonalExecutionDeniedException(
                code = decision.code,
                status = decision.status,
                message = "Premium could not be verified. Reconnect and refresh your plan. Free local models remain available.",
            )
            is AccountAuthControlPlaneResult.Success -> {
                try {
                    // A response that fails validation for this account id becomes a 502. Allowed
                    // is therefore read only from a validated response.
                    PersonalCapabilityContract.validate(decision.value, account.accountId, ColterCapability.CLOUD_MODEL_EXECUTION)
                } catch (e: IllegalArgumentException) {
                    throw PersonalExecutionDeniedException(
                        "CONTROL_PLANE_RESPONSE_INVALID",
                        502,
                        "Premium verification did not match this account. Refresh your account before trying again.",
                    )
                }
                // A valid response with allowed false yields PREMIUM_REQUIRED with 402.
                if (!decision.value.allowed) {
                    throw PersonalExecutionDeniedException(
                        "PREMIUM_REQUIRED",
                        402,
                        "Cloud models require Premium or an active Premium trial. View your plan to upgrade, or choose a Free local model.",
                    )
                }
            }
        }
    }
}
