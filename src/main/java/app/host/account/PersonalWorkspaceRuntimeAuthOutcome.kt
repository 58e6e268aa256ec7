/*
 * Three outcomes of runtime authorization: Authorized carries a synthetic response, while Handled
 * and NotApplicable carry no data.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult

sealed interface PersonalWorkspaceRuntimeAuthOutcome {
    data class Authorized(val syntheticResponse: HttpResponseResult) : PersonalWorkspaceRuntimeAuthOutcome
    data object Handled : PersonalWorkspaceRuntimeAuthOutcome
    data object NotApplicable : PersonalWorkspaceRuntimeAuthOutcome
}
