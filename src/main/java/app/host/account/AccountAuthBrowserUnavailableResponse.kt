package app.host.account

import kotlinx.serialization.Serializable

/**
 * Returned when the dedicated Colter sign-in browser (Chrome Incognito) cannot be opened. The
 * authorization link is returned to the client here so it can be pasted into a Colter Incognito
 * window.
 */
@Serializable
data class AccountAuthBrowserUnavailableResponse(
    val code: String = "COLTER_INCOGNITO_BROWSER_UNAVAILABLE",
    val message: String =
        "The dedicated Colter sign-in browser (Chrome Incognito) could not open. Paste this link " +
            "into a Colter Incognito window.",
    val authorizationUrl: String,
    val attemptId: String,
)
